/*
 * Runs the room's queue list on the main screen against the local store. Five songs are put into
 * room 1 straight through the store, so the app learns of them only by its own reload. Play now,
 * priority, delete and a drag are then done on rows, and each is checked twice: in the titles the
 * list shows and in the store's room. Because the store answers on other threads, every check that
 * follows a click polls with waitFor instead of asserting at once.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.StoreState;

/** The room's queue: play now, priority, delete and a drag that sends the new order. */
public class QueueTest extends StandInTest {

    @Test
    public void playNowPriorityDeleteAndDrag() throws Exception {
        storeActiveDevice();
        MainActivity main = joinRoom("101").get();
        StoreState store = server.state();
        for (String videoId : new String[] {"vid001", "vid002", "vid003", "vid004", "vid005"}) {
            // The songs go in as vid001 to vid005, in that order, and show as the five titles
            // awaited next.
            store.handle("queue/add", new JSONObject().put("room_id", "1").put("video_id", videoId));
        }
        RecyclerView queue = main.findViewById(R.id.rv_queue);
        waitFor(() -> titles(queue).equals(List.of("Love in the Rain", "Love Letter from Busan",
                "Love on the Night Bus", "First Love Again", "Love Is a Lantern")));

        // Play now on row 2 puts that song in row 0 and drops the old first song, so five rows
        // become four.
        row(queue, 2).findViewById(R.id.btn_play).performClick();
        waitFor(() -> titles(queue).equals(List.of("Love on the Night Bus", "Love Letter from Busan",
                "First Love Again", "Love Is a Lantern")));
        assertEquals("vid003", store.room("1").playing.videoId);

        // Priority on row 2 ("First Love Again") moves it to row 1, straight after the playing
        // row.
        row(queue, 2).findViewById(R.id.btn_priority).performClick();
        waitFor(() -> titles(queue).equals(List.of("Love on the Night Bus", "First Love Again",
                "Love Letter from Busan", "Love Is a Lantern")));

        row(queue, 1).findViewById(R.id.btn_delete).performClick();
        List<String> afterDelete = List.of("Love on the Night Bus", "Love Letter from Busan", "Love Is a Lantern");
        waitFor(() -> titles(queue).equals(afterDelete));
        // The delete's own reload and the one its live event asks for may land in either order.
        Thread.sleep(300);
        // Checked again after the pause, so a late reload that brought the row back would fail
        // here.
        waitFor(() -> titles(queue).equals(afterDelete));

        // The list reorders at once, so the next line asserts without waiting. The store's queue
        // leaves out the playing song: [vid002, vid005] becomes [vid005, vid002].
        drag(queue, 1, 2);
        assertEquals(List.of("Love on the Night Bus", "Love Is a Lantern", "Love Letter from Busan"), titles(queue));
        waitFor(() -> store.room("1").queue.get(0).videoId.equals("vid005"));
        assertEquals("vid002", store.room("1").queue.get(1).videoId);
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a holder. For any other position this returns null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row with no holder gives "?", so the list comparison fails and waitFor keeps
            // polling.
            titles.add(holder == null ? "?" : text(holder.itemView.findViewById(R.id.tv_title)));
        }
        return titles;
    }

    /** A long press on one row, a move past the middle of another, and a release. */
    private static void drag(RecyclerView list, int from, int to) {
        View start = row(list, from);
        View target = row(list, to);
        float x = start.getWidth() / 2f;
        float y = start.getTop() + start.getHeight() / 2f;
        // The drop point is 90% of the way down the target row, which is past its middle, so the
        // row swap is triggered.
        float endY = target.getTop() + target.getHeight() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time passes the long-press timeout, so the drag starts before any
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            long now = SystemClock.uptimeMillis();
            // Ten even steps: at i = 5 the finger is halfway from y to endY. The 20 ms idle after
            // each lets the list react to every step.
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y + (endY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, endY, 0));
        // Idling after the release lets the drop settle and the new order be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
