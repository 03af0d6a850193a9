/*
 * Calls each API helper straight from the test and checks one field of its data, then tests
 * PusherService's reconnects and NotificationView's snackbars. call hands a callback to the helper
 * and waits until onSuccess stores the answer, while onError fails the test. The pusher test
 * counts subscribers on the server's live channels to see that a replaced or dropped connection
 * does not come back.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ConfigApi;
import com.ixnenex.remote.api.PaymentApi;
import com.ixnenex.remote.api.RoomApi;
import com.ixnenex.remote.api.SearchApi;
import com.ixnenex.remote.service.PusherService;
import com.ixnenex.remote.ui.NotificationView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

/** The public calls no screen uses yet, each once against the stand-in. */
public class PublicCallsTest extends StandInTest {

    /**
     * Returns only the answer's data object, or null if it has none.
     */
    private JSONObject call(Consumer<ApiClient.ApiCallback> request) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        request.accept(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0].optJSONObject("data");
    }

    @Test
    public void roomConfigPaymentAndSearchCalls() throws Exception {
        storeActiveDevice();
        assertEquals("S1", call(cb -> RoomApi.joinRoom(app, "101", "vi", cb)).getString("room_session_id"));
        // The third argument of joinRoom is the language, which the room on the server takes on.
        assertEquals("vi", server.state().room("1").language);
        assertEquals(60, call(cb -> RoomApi.getRoomStatus(app, "1", cb)).getJSONObject("session").getInt("time_remaining"));
        assertEquals("1", call(cb -> RoomApi.leaveRoom(app, "1", cb)).getString("room_id"));
        assertEquals("KRW", call(cb -> ConfigApi.getTenantConfig(app, cb)).getString("currency"));
        assertEquals("Harbor Bank",
                call(cb -> PaymentApi.getBankInfo(app, cb)).getJSONArray("bank_accounts").getJSONObject(0).getString("bank_name"));
        // Its result is not read; the call runs so the query is first in the history fetched next.
        call(cb -> SearchApi.search(app, "rain bow", 1, cb));
        assertEquals("rain bow", call(cb -> SearchApi.getHistory(app, cb)).getJSONArray("history").getString(0));
    }

    @Test
    public void pusherServiceReconnectsOnDemand() throws Exception {
        storeActiveDevice();
        PusherService pusher = new PusherService(app);
        pusher.connect("1");
        // A subscriber count of 1 on private-room-1 shows the subscription went through, not just
        // the socket.
        waitFor(() -> pusher.isConnected() && server.live().subscribers("private-room-1") == 1);

        pusher.forceReconnect("1");
        waitFor(() -> pusher.isConnected() && server.live().subscribers("private-room-1") == 1);
        // The connection it replaced, once closed, sets off no further reconnection.
        settle(3000);
        assertTrue(pusher.isConnected());
        // There is one auth call per connection; a third would mean the closed one had
        // reconnected.
        assertEquals(2, Collections.frequency(server.calls, "POST pusher/auth"));

        // A retry still waiting when another room is asked for is dropped.
        pusher.disconnect();
        // A port that is now closed makes the connect fail, and the wait below sees the retry
        // scheduled for a later time on the main looper.
        System.setProperty("remote.pusher.port", String.valueOf(closedPort()));
        pusher.connect("1");
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // The server's port is restored before room 2 is asked for; three seconds later room 2
        // still has one subscriber, so the pending retry added none.
        System.setProperty("remote.pusher.port", String.valueOf(server.socketPort()));
        pusher.forceReconnect("2");
        waitFor(() -> pusher.isConnected() && server.live().subscribers("private-room-2") == 1);
        settle(3000);
        assertEquals(1, server.live().subscribers("private-room-2"));

        pusher.cleanup();
        assertFalse(pusher.isConnected());
    }

    /**
     * Port 0 lets the system pick a free port; closing the socket leaves that port with no
     * listener.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void notificationViewShowsSnackbars() throws Exception {
        storeActiveDevice();
        MainActivity main = joinRoom("101").get();

        NotificationView.show(main, "Hello room");
        waitFor(() -> snackbar(main).equals("Hello room"));

        boolean[] clicked = new boolean[1];
        NotificationView.showPersistent(main, "Stay here", "OK", v -> clicked[0] = true);
        waitFor(() -> snackbar(main).equals("Stay here"));
        TextView action = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OK", text(action));
        // Tapping the action runs the listener passed to showPersistent, which sets the flag.
        action.performClick();
        assertTrue(clicked[0]);
    }
}
