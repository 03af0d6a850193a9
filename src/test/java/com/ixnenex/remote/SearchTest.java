/*
 * Exercises the search panel of a main screen reached by joining room 101 through the join screen.
 * It covers the 20 random songs shown on open, typed searches with suggestion chips, history chips
 * and a second page, the empty state, adding a result or playing it now, and what happens when
 * calls are refused. server.calls records each request the store receives, and searches() counts
 * the search requests among them to show retries.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.util.TokenManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StoreState;

/** Song search, and adding a result to the queue or playing it now. */
public class SearchTest extends StandInTest {

    private MainActivity main;
    private RecyclerView results;
    private ViewGroup chips;
    private EditText search;

    @Before
    public void openMainScreen() throws Exception {
        storeActiveDevice();
        // Joining waits until the app has subscribed to the room's live channel, so later events
        // reach the screen.
        main = joinRoom("101").get();
        results = main.findViewById(R.id.rv_results);
        chips = main.findViewById(R.id.chip_container);
        search = main.findViewById(R.id.et_search);
    }

    @Test
    public void randomSongsThenTypedSearchWithPagingSuggestionsHistoryAndNoResults() throws Exception {
        waitFor(() -> results.getAdapter().getItemCount() == 20);

        search.setText("love");
        // While typing, the chips hold title suggestions. Once the search has run they hold the
        // history, which is just "love" at that point.
        waitFor(() -> chipTexts().equals("Love in the Rain|Love Letter from Busan|Love on the Night Bus|First Love Again|Love Is a Lantern"));
        waitFor(() -> chipTexts().equals("love"));
        results.scrollToPosition(0);
        waitFor(() -> rowText(0, R.id.tv_title).equals("Love in the Rain"));
        assertEquals("Blue Harbor", rowText(0, R.id.tv_channel));

        results.scrollToPosition(19);
        // Scrolling to the last of 20 rows loads the next page: 20 + 2 gives 22 matches for
        // "love".
        waitFor(() -> results.getAdapter().getItemCount() == 22);

        search.setText("zzz");
        TextView empty = main.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("검색 결과가 없습니다", empty.getText().toString());
        // History chips and the saved history are both newest first.
        assertEquals("zzz|love", chipTexts());
        assertEquals("zzz", TokenManager.getSearchHistory(app).get(0));
    }

    @Test
    public void addToQueueAndPlayNowFromResult() throws Exception {
        search.setText("Rainbow");
        waitFor(() -> results.getAdapter().getItemCount() == 1 && rowText(0, R.id.tv_title).equals("Rainbow Bridge"));
        StoreState.Room room = server.state().room("1");

        row(0).findViewById(R.id.btn_add).performClick();
        waitFor(() -> "Rainbow Bridge added".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        RecyclerView queue = main.findViewById(R.id.rv_queue);
        waitFor(() -> queue.getAdapter().getItemCount() == 1);
        // Adding to an empty room makes the song the one playing, and the queue list shows one
        // row.
        assertEquals("Rainbow Bridge", room.playing.title);

        search.setText("Hometown");
        waitFor(() -> rowText(0, R.id.tv_title).equals("Hometown Station"));
        row(0).findViewById(R.id.btn_play).performClick();
        waitFor(() -> "Hometown Station - playing now".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Hometown Station", room.playing.title);
        // Play now both sets the song and starts playback in the store.
        assertTrue(room.isPlaying);
    }

    @Test
    public void lateAnswersReplaceNothingAndFailedPagesAreAskedAgain() throws Exception {
        waitFor(() -> results.getAdapter().getItemCount() == 20);
        // With no tokens every call is refused, so the search for "Rainbow" is retried until they are back.
        withoutTokens();
        search.setText("Rainbow");
        // Two requests show that the refused search was asked again.
        waitFor(() -> searches() == 2);
        storeActiveDevice();
        search.setText("love");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> storeHistory().contains("Rainbow"));
        settle(500);
        // The late "Rainbow" answer reached the store but left the app's history holding only
        // "love", and it did not shrink the results.
        assertEquals(List.of("love"), TokenManager.getSearchHistory(app));
        assertTrue(results.getAdapter().getItemCount() >= 20);

        search.setText("zzz");
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        search.setText("love");
        waitFor(() -> results.getAdapter().getItemCount() == 20);
        int asked = searches();
        withoutTokens();
        results.scrollToPosition(19);
        // Five more requests show that a failed next page is asked for again while calls are
        // refused.
        waitFor(() -> searches() == asked + 5);
        storeActiveDevice();
        waitFor(() -> {
            // Moving 10 px up and back gives the list fresh scroll events on each poll while
            // waiting for the page.
            results.scrollBy(0, -10);
            results.scrollBy(0, 10);
            return results.getAdapter().getItemCount() == 22;
        });
    }

    private void withoutTokens() {
        TokenManager.saveAccessToken(app, "");
        TokenManager.saveRefreshToken(app, "");
    }

    private int searches() {
        // Every request is counted, retries included.
        return Collections.frequency(server.calls, "GET search/songs");
    }

    /** The searches the store has answered, newest first. */
    private String storeHistory() {
        try {
            return server.state().handle("search/history", new JSONObject()).getJSONObject("data").toString();
        } catch (JSONException e) {
            // The BooleanSupplier passed to waitFor cannot throw a checked exception, so it is
            // wrapped here.
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        RecyclerView.ViewHolder holder = results.findViewHolderForAdapterPosition(position);
        // Unlaid rows give "", which keeps waitFor polling instead of throwing.
        return holder == null ? "" : text(holder.itemView.findViewById(id));
    }

    private String chipTexts() {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Chip texts are joined with "|" so a whole row of chips compares as one string.
            texts.append(i > 0 ? "|" : "").append(text(chips.getChildAt(i)));
        }
        return texts.toString();
    }
}
