/*
 * Checks that each screen, dialog and popup shows its views and translated texts. It runs with an
 * activated device and no room joined through the store. The join screen is checked in the default
 * Korean, then after picking English. The main screen is opened directly with a saved room and
 * features, and each button's dialog is then opened and closed in turn. Dialogs are
 * DialogFragments found by tag, the language picker is an AlertDialog, and the effects control is
 * a PopupWindow.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixnenex.remote.ui.NowPlayingView;
import com.ixnenex.remote.ui.RoomJoinActivity;
import com.ixnenex.remote.util.TokenManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every screen, dialog and popup opens with its views and its texts from the translations (the
 * app starts in the saved language, Korean by default).
 */
public class ScreensTest extends StandInTest {

    @Before
    public void activatedDevice() {
        // JUnit runs the superclass @Before first, so the tokens land in settings that were just
        // cleared.
        storeActiveDevice();
    }

    @Test
    public void joinScreenShowsSavedLanguageAndSwitchesOnPick() {
        RoomJoinActivity activity = Robolectric.buildActivity(RoomJoinActivity.class).setup().get();
        Button join = activity.findViewById(R.id.btn_join);
        EditText code = activity.findViewById(R.id.et_room_code);
        assertEquals("입장하기", join.getText().toString());
        assertEquals("방 번호", code.getHint().toString());

        // The same view objects now show English, so the pick relabels the open screen in place.
        // It is also saved as the language code.
        activity.findViewById(R.id.btn_lang_en).performClick();

        assertEquals("Join room", join.getText().toString());
        assertEquals("Room code", code.getHint().toString());
        assertEquals("en", TokenManager.getLanguageCode(app));
    }

    @Test
    public void mainScreenDialogsAndPopupOpenWithTranslatedTexts() {
        TokenManager.saveRoomId(app, "1");
        TokenManager.saveRoomName(app, "Room A");
        // Room, name and features are saved before the screen opens so that it reads them when it
        // is created. The features are a JSON string with four flags set to true.
        TokenManager.saveFeatures(app, "{\"allow_food_order\":true,\"allow_service_call\":true,"
                + "\"allow_extension_request\":true,\"show_payment_on_tv\":true}");
        // A null intent opens the main screen without going through the join screen.
        MainActivity activity = openMainScreen(null).get();

        assertEquals("Room A", text(activity.findViewById(R.id.tv_room_name)));
        assertEquals("계산서", text(activity.findViewById(R.id.btn_bill)));
        assertTrue(activity.findViewById(R.id.now_playing_view) instanceof NowPlayingView);
        assertEquals("노래 검색", ((EditText) activity.findViewById(R.id.et_search)).getHint().toString());
        assertNotNull(activity.findViewById(R.id.rv_queue));

        activity.findViewById(R.id.btn_extend).performClick();
        View extend = openedDialog(activity, "extend");
        assertEquals("시간", ((TabLayout) extend.findViewById(R.id.tab_layout)).getTabAt(0).getText());
        assertEquals("확인", text(extend.findViewById(R.id.btn_confirm)));

        activity.findViewById(R.id.btn_menu).performClick();
        View menu = openedDialog(activity, "menu");
        assertEquals("주문하기", text(menu.findViewById(R.id.btn_order)));

        activity.findViewById(R.id.btn_call_staff).performClick();
        View staff = openedDialog(activity, "call_staff");
        assertEquals("직원을 방으로 부를까요?", text(staff.findViewById(R.id.tv_message)));
        assertEquals("취소", text(staff.findViewById(R.id.btn_cancel)));

        activity.findViewById(R.id.btn_bill).performClick();
        View bill = openedDialog(activity, "bill");
        assertEquals("계산서 요약", text(bill.findViewById(R.id.tv_bill_title)));
        assertEquals("결제 요청", text(bill.findViewById(R.id.btn_request_payment)));

        activity.findViewById(R.id.btn_language).performClick();
        // The language picker is a plain AlertDialog, not a tagged fragment, so it is read as the
        // latest dialog.
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        assertEquals("언어 선택", text(languages.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals(3, languages.getListView().getCount());

        activity.findViewById(R.id.btn_effects).performClick();
        PopupWindow effects = shadowOf(app).getLatestPopupWindow();
        assertTrue(effects.isShowing());
        // This label is asserted in English while the app is in Korean.
        assertEquals("Applause", text(effects.getContentView().findViewById(R.id.btn_applause)));
    }

    private static View openedDialog(MainActivity activity, String tag) {
        // Idling first lets the fragment transaction from the click commit, so findFragmentByTag
        // can see the dialog.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        View view = dialog.requireView();
        // The dialog is dismissed and the looper idled before returning, so the next button opens
        // with nothing else showing. The returned view can still be read.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return view;
    }
}
