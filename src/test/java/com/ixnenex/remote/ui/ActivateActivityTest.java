/*
 * Covers the activation screen and the expired screen. A stored access token skips activation.
 * Without one, the screen shows a six-digit code, polls, then saves the expired status, clears the
 * token and opens the expired screen, which keeps checking but never leaves. A screen closed
 * before its first answer sends nothing more, and an unreachable server shows a retry message.
 */
package com.ixnenex.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ixnenex.remote.R;
import com.ixnenex.remote.StandInTest;
import com.ixnenex.remote.util.TokenManager;

import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Activation and the expired screen, against the stand-in that always refuses. */
public class ActivateActivityTest extends StandInTest {

    @Test
    public void storedTokenGoesStraightToRoomJoin() {
        // An access token alone is enough to skip. No licence status is saved.
        TokenManager.saveAccessToken(app, "stored-token");

        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();

        assertTrue(startedActivity(activity, RoomJoinActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activationShowsCodeThenExpiredScreenWhichStays() throws Exception {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.tv_activation_code);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        assertTrue(text(code).matches("\\d{6}"));

        // Moving the clock 5 s makes the next poll due.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> startedActivity(activity, ExpiredActivity.class));
        assertEquals("expired", TokenManager.getLicenseStatus(app));
        assertEquals("", TokenManager.getAccessToken(app));

        ExpiredActivity expired = Robolectric.buildActivity(ExpiredActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        // Over 15 s the expired screen asks verify twice and still neither finishes nor starts
        // another screen.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitFor(() -> Collections.frequency(server.calls, "GET device/verify") == 2);
        ShadowLooper.idleMainLooper();
        assertFalse(expired.isFinishing());
        assertNull(started(expired));
    }

    @Test
    public void closedScreenAsksNoMore() throws Exception {
        // The store holds its answer until the screen is closed.
        synchronized (server.state()) {
            // The screen is created and destroyed while the store is blocked, so its activate
            // answer arrives only after it is gone.
            Robolectric.buildActivity(ActivateActivity.class).setup().pause().stop().destroy();
        }

        waitFor(() -> server.calls.contains("POST device/activate"));
        settle(6000);
        // Six more seconds bring no second call, so the closed screen never polls.
        assertEquals(List.of("POST device/activate"), server.calls);
    }

    @Test
    public void unreachableServerShowsRetrying() throws Exception {
        // The server is stopped before the screen opens, so its calls cannot connect.
        server.stop();

        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();

        TextView instructions = activity.findViewById(R.id.tv_instructions);
        waitFor(() -> text(instructions).equals("Connection error. Retrying..."));
    }
}
