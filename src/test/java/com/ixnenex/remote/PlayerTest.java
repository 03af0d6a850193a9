/*
 * Works the now-playing controls and the sound-effects popup on a main screen joined to room 101,
 * with two songs queued before each test. Each action is clicked in the view, then checked in the
 * room state the server holds and, where the view shows it, in the player's texts. Seek bars are
 * moved through release, which calls the listener as a drag does, since setProgress alone does not
 * call the touch start and stop methods.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.StoreState;

/** The player controls and the sound effects, against the stand-in's player. */
public class PlayerTest extends StandInTest {

    private MainActivity main;
    private StoreState store;

    @Before
    public void openMainScreenWithTwoSongs() throws Exception {
        storeActiveDevice();
        main = joinRoom("101").get();
        store = server.state();
        store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid001"));
        store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid002"));
    }

    @Test
    public void controlsSeekAndVolumeChangeThePlayer() throws Exception {
        View player = main.findViewById(R.id.now_playing_view);
        TextView title = player.findViewById(R.id.tv_title);
        TextView status = player.findViewById(R.id.tv_status);
        // The first queued song starts in the idle room, so it is the title shown before next is
        // pressed.
        waitFor(() -> text(title).equals("Love in the Rain"));

        player.findViewById(R.id.btn_next).performClick();
        waitFor(() -> text(title).equals("Love Letter from Busan"));
        player.findViewById(R.id.btn_prev).performClick();
        waitFor(() -> text(title).equals("Love in the Rain"));

        player.findViewById(R.id.btn_play_pause).performClick();
        waitFor(() -> !store.room("1").isPlaying);
        assertEquals("\u23F8Paused", text(status));
        player.findViewById(R.id.btn_play_pause).performClick();
        waitFor(() -> store.room("1").isPlaying && text(status).equals("\u25B6Playing"));

        SeekBar progress = player.findViewById(R.id.seek_progress);
        release(progress, 500);
        // Progress 500 must put the server within 2,000 ms of 90,000, with the current-time label
        // in the matching 1:3x range.
        waitFor(() -> Math.abs(serverPosition() - 90_000) < 2_000);
        assertTrue(text(player.findViewById(R.id.tv_time_current)).startsWith("1:3"));

        player.findViewById(R.id.btn_replay).performClick();
        waitFor(() -> serverPosition() < 2_000 && text(player.findViewById(R.id.tv_time_current)).equals("0:00"));

        release(player.findViewById(R.id.seek_volume), 35);
        waitFor(() -> store.room("1").volume == 35);
    }

    /** A drag of the bar's thumb to the given progress, then a release. */
    private static void release(SeekBar bar, int value) {
        // Calls go in a real drag's order (start, progress, stop), and the waits after each
        // release expect the server to have the new value.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Reads room/status from the server state directly, not through the app; JSON errors become an
     * unchecked AssertionError so the method can sit inside waitFor conditions.
     */
    private long serverPosition() {
        try {
            return store.handle("room/status", new JSONObject().put("room_id", "1"))
                    .getJSONObject("data").getJSONObject("now_playing").getLong("position_ms");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void effectIsSentAndAllButtonsCoolDown() throws Exception {
        main.findViewById(R.id.btn_effects).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View content = popup.getContentView();
        int[] buttons = {R.id.btn_applause, R.id.btn_whistle, R.id.btn_cheer, R.id.btn_encourage};

        content.findViewById(R.id.btn_applause).performClick();
        // One tap disables all four buttons, so the cheer tap right after is ignored and only
        // applause reaches the server.
        for (int id : buttons) assertFalse(content.findViewById(id).isEnabled());
        content.findViewById(R.id.btn_cheer).performClick();
        waitFor(() -> store.room("1").effects.equals(List.of("applause")));

        // After 3 seconds of main-looper time every button is enabled again, and the next tap is
        // sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (int id : buttons) assertTrue(content.findViewById(id).isEnabled());
        content.findViewById(R.id.btn_whistle).performClick();
        waitFor(() -> store.room("1").effects.equals(List.of("applause", "whistle")));
    }
}
