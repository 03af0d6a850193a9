package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.ui.RoomJoinActivity;
import com.ixnenex.remote.util.TokenManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.StoreState;

/** Each event of the room's live channel reaches the main screen. */
public class LiveEventsTest extends StandInTest {

    @Test
    public void eachLiveEventReachesTheMainScreen() throws Exception {
        storeActiveDevice();
        MainActivity main = joinRoom("101").get();
        StoreState store = server.state();
        RecyclerView queue = main.findViewById(R.id.rv_queue);
        TextView title = main.findViewById(R.id.now_playing_view).findViewById(R.id.tv_title);
        TextView timer = main.findViewById(R.id.tv_timer);
        waitFor(() -> text(timer).matches("1:00:00|59:\\d\\d"));
        // The screen's first queue loads land before the queue changes.
        settle(500);

        // song-added, and player-state-changed as the idle room starts it
        store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid001"));
        waitFor(() -> queue.getAdapter().getItemCount() == 1 && text(title).equals("Love in the Rain"));
        store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid002"));
        store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", "vid003"));
        waitFor(() -> queue.getAdapter().getItemCount() == 3);
        // Each event reloads the queue; the reloads still on their way land before the next change.
        settle(500);

        // queue-reordered
        int third = store.room("1").queue.get(1).id;
        store.handle("queue/priority", new JSONObject().put("room_id", "1").put("queue_id", third));
        waitFor(() -> rowTitle(queue, 1).equals("Love on the Night Bus"));

        // song-removed
        store.handle("queue/remove", new JSONObject().put("queue_id", third));
        waitFor(() -> queue.getAdapter().getItemCount() == 2);

        // song-ended, when the stand-in's clock passes the end of the song
        store.advance(Duration.ofSeconds(181).toMillis());
        waitFor(() -> queue.getAdapter().getItemCount() == 1 && text(title).equals("Love Letter from Busan"));

        // notification and order-status-changed
        store.handle("service/call-staff", new JSONObject().put("room_id", "1"));
        waitFor(() -> snackbar(main).equals("Staff is on the way to Room 101"));
        store.handle("service/order", new JSONObject().put("room_id", "1")
                .put("items", new JSONArray().put(new JSONObject().put("menu_item_id", "d1").put("quantity", 1))));
        waitFor(() -> snackbar(main).equals("Order #1 received: 1 x Beer"));

        // extension-result moves the timer by 30 minutes
        store.handle("extend/request", new JSONObject().put("room_id", "1").put("minutes", 30));
        waitFor(() -> text(timer).matches("1:2\\d:\\d\\d") && snackbar(main).equals("Extended by 30 minutes"));

        // time-warning, 9 minutes before the end of the 90 minutes
        store.advance(Duration.ofMinutes(81).minusSeconds(181).toMillis());
        waitFor(() -> snackbar(main).equals("9분 남았습니다"));

        // language-changed
        store.handle("language/change", new JSONObject().put("room_id", "1").put("language", "en"));
        waitFor(() -> text(main.findViewById(R.id.btn_bill)).equals("Bill"));
        assertEquals("en", TokenManager.getLanguageCode(app));

        // room-session-ended
        store.advance(Duration.ofMinutes(10).toMillis());
        waitFor(() -> startedActivity(main, RoomJoinActivity.class));
        assertTrue(main.isFinishing());
    }

    private static String rowTitle(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : text(row.itemView.findViewById(R.id.tv_title));
    }
}
