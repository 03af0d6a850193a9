/*
 * Checks what the main screen shows for the room it joins: the room name, a countdown that changes
 * colour near the end, the feature buttons the tenant config turns on or off, and the song now
 * playing. Server state is changed before joining so the screen's first loads see it. The last
 * test calls startCountdown directly and drives Robolectric's main looper.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnenex.remote.ui.RoomJoinActivity;
import com.ixnenex.remote.util.TokenManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The main screen's room name, countdown, feature buttons and now playing, from the stand-in. */
public class MainScreenTest extends StandInTest {

    @Before
    public void activatedDevice() {
        storeActiveDevice();
    }

    @Test
    public void showsRoomTimerFeaturesAndNowPlaying() throws Exception {
        // Turning food ordering off in the tenant's features hides only the menu button.
        server.state().tenant().getJSONObject("features").put("allow_food_order", false);
        server.state().handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid003"));

        MainActivity main = joinRoom("101").get();

        TextView timer = main.findViewById(R.id.tv_timer);
        // Either text passes, as the first tick may already have run when the wait checks.
        waitFor(() -> text(timer).matches("1:00:00|59:\\d\\d"));
        assertEquals(app.getColor(R.color.primary), timer.getCurrentTextColor());
        assertEquals("Room 101", text(main.findViewById(R.id.tv_room_name)));
        assertEquals(View.GONE, main.findViewById(R.id.btn_menu).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_call_staff).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_extend).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_bill).getVisibility());
        View nowPlaying = main.findViewById(R.id.now_playing_view);
        waitFor(() -> text(nowPlaying.findViewById(R.id.tv_title)).equals("Love on the Night Bus"));
    }

    @Test
    public void shortSessionTurnsRedAndClosedSessionReturnsToJoin() throws Exception {
        ActivityController<MainActivity> first = joinRoom("103");
        TextView timer = first.get().findViewById(R.id.tv_timer);
        // Room 103 has 12 minutes left, below the 15-minute mark where the colour turns, which the
        // last test pins between 15:05 and 14:59.
        waitFor(() -> text(timer).matches("12:00|11:\\d\\d"));
        assertEquals(app.getColor(R.color.error), timer.getCurrentTextColor());
        first.pause().stop().destroy();

        // 13 minutes outlasts the 12 left, so the fresh main screen finds the session closed and
        // must go back to join and forget the room id.
        server.state().advance(Duration.ofMinutes(13).toMillis());
        MainActivity main = openMainScreen(null).get();

        waitFor(() -> startedActivity(main, RoomJoinActivity.class));
        assertTrue(main.isFinishing());
        assertNull(TokenManager.getRoomId(app));
    }

    @Test
    public void countdownFormatAndColour() {
        MainActivity main = openMainScreen(null).get();
        TextView timer = main.findViewById(R.id.tv_timer);
        // Half a second into each second: a frame that moves Robolectric's clock on by a
        // millisecond before the first tick leaves the shown second as it is.
        main.startCountdown(3_725_500);
        shadowOf(Looper.getMainLooper()).idle();
        // 3,725,500 ms gives 3,725 s, or 1 h 2 min 5 s.
        assertEquals("1:02:05", text(timer));
        assertEquals(app.getColor(R.color.primary), timer.getCurrentTextColor());

        main.startCountdown(905_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15:05", text(timer));
        assertEquals(app.getColor(R.color.primary), timer.getCurrentTextColor());

        main.startCountdown(899_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("14:59", text(timer));
        assertEquals(app.getColor(R.color.error), timer.getCurrentTextColor());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        // 900 more seconds run the 899 left to the end, where the countdown stops on 00:00.
        assertEquals("00:00", text(timer));
    }
}
