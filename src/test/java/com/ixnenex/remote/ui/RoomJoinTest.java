/*
 * Exercises the join screen with an activated device: an empty code, an unknown room, and a
 * successful join that saves the room, session, mode, last code and features. Also covered are the
 * redirect on an expired licence, the rejoin button for the last code, joining from a QR scan
 * result, and language buttons set by the tenant's allowed languages. The screen is opened in each
 * test by open(), so a test can change settings or the store first.
 */
package com.ixnenex.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnenex.remote.MainActivity;
import com.ixnenex.remote.R;
import com.ixnenex.remote.StandInTest;
import com.ixnenex.remote.util.TokenManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Joining a room by code, by the last code, by QR code, and the language buttons. */
public class RoomJoinTest extends StandInTest {

    private RoomJoinActivity activity;
    private EditText code;
    private TextView status;

    @Before
    public void openJoinScreen() {
        storeActiveDevice();
    }

    private void open() {
        activity = Robolectric.buildActivity(RoomJoinActivity.class).setup().get();
        code = activity.findViewById(R.id.et_room_code);
        status = activity.findViewById(R.id.tv_status);
    }

    @Test
    public void joinByCode() throws Exception {
        open();
        activity.findViewById(R.id.btn_join).performClick();
        // An empty code sets an error on the field at once, with no wait.
        assertEquals("방 번호를 입력해 주세요", code.getError().toString());

        code.setText("999");
        activity.findViewById(R.id.btn_join).performClick();
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Room 999 not found", text(status));

        code.setText("101");
        activity.findViewById(R.id.btn_join).performClick();
        waitFor(() -> startedActivity(activity, MainActivity.class));
        // In the store, code 101 is room 1, 102 is room 2 and 042 is room 3.
        assertEquals("1", TokenManager.getRoomId(app));
        assertEquals("Room 101", TokenManager.getRoomName(app));
        assertEquals("S1", TokenManager.getSessionId(app));
        assertEquals("session", TokenManager.getSessionMode(app));
        assertEquals("101", TokenManager.getLastRoomCode(app));
        // The room's features are saved as well and can be read back one flag at a time.
        assertTrue(TokenManager.hasFeature(app, "allow_food_order"));
    }

    @Test
    public void expiredLicenceGoesToExpiredScreen() {
        TokenManager.saveLicenseStatus(app, "expired");
        open();
        assertTrue(startedActivity(activity, ExpiredActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejoinLastRoom() throws Exception {
        TokenManager.saveLastRoomCode(app, "102");
        open();
        TextView rejoin = activity.findViewById(R.id.btn_rejoin_last);
        // The rejoin button's label carries the last code.
        assertEquals("다시 입장 102", text(rejoin));

        rejoin.performClick();

        waitFor(() -> startedActivity(activity, MainActivity.class));
        assertEquals("2", TokenManager.getRoomId(app));
    }

    @Test
    public void joinByQrCode() throws Exception {
        open();
        scan("hello");
        // A result with no room code sets the status message at once and starts no join.
        assertEquals("이 QR 코드에는 방 번호가 없습니다", text(status));

        scan("https://store.example/join?room_code=042&table=1");

        // The leading zero is kept, so the code is handled as text. The join starts after the scan
        // with no button press.
        assertEquals("042", code.getText().toString());
        waitFor(() -> startedActivity(activity, MainActivity.class));
        assertEquals("3", TokenManager.getRoomId(app));
        assertEquals("042", TokenManager.getLastRoomCode(app));
    }

    private void scan(String contents) {
        activity.findViewById(R.id.btn_scan).performClick();
        // The scan button starts the scanner for a result. Its intent is captured here so a result
        // can be sent back.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // The contents go back under SCAN_RESULT with RESULT_OK.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void languageButtonsFollowTenantConfig() throws Exception {
        // The store's tenant features are changed before the screen opens, so the screen's config
        // fetch sees them.
        server.state().tenant().getJSONObject("features").put("allowed_languages", new JSONArray(Arrays.asList("vi", "en")));
        open();

        View korean = activity.findViewById(R.id.btn_lang_ko);
        // Korean hides only once the fetched config arrives, and the saved list is replaced by the
        // tenant's.
        waitFor(() -> korean.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_lang_vi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_lang_en).getVisibility());
        assertEquals(List.of("vi", "en"), TokenManager.getAllowedLanguages(app));
    }
}
