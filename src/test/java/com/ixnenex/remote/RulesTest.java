/*
 * Checks rules that need no server, run under Robolectric with the main looper's clock moved by
 * hand. It covers the room code read from a QR result, the ten-entry search history, the allowed
 * languages, the currency format, what clearing room data keeps, translation loading with its
 * fallbacks, and the debouncer's timing. The two NowPlayingView tests trace how a seek bar
 * position of 0 to 1000 maps onto the track time, and when a status from the room replaces the
 * shown time.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnenex.remote.ui.NowPlayingView;
import com.ixnenex.remote.util.Debouncer;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.QRScanner;
import com.ixnenex.remote.util.TokenManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and calls rest on, where a fault could hide. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void qrScannerFindsTheRoomCode() {
        assertEquals("042", QRScanner.parseResult("042"));
        // Surrounding whitespace is trimmed, and a room_code query parameter is read from inside a
        // URL.
        assertEquals("101", QRScanner.parseResult("  101\n"));
        assertEquals("042", QRScanner.parseResult("https://store.example/join?room_code=042&t=1"));
        // A code is three digits: from a longer run the last three are kept (1234 gives 234), and
        // text after letters counts too.
        assertEquals("234", QRScanner.parseResult("room_code=1234"));
        assertEquals("777", QRScanner.parseResult("ROOM-777"));
        // Fewer than three digits, no digits, empty input or null all give null.
        assertNull(QRScanner.parseResult("room_code=ab"));
        assertNull(QRScanner.parseResult("12"));
        assertNull(QRScanner.parseResult(""));
        assertNull(QRScanner.parseResult(null));
    }

    @Test
    public void searchHistoryMovesRepeatsToTheFrontAndKeepsTen() {
        // Eleven adds into a cap of ten, newest first: q11 is at index 0, q2 is at index 9, and q1
        // is gone.
        for (int i = 1; i <= 11; i++) TokenManager.addSearchHistory(app, "q" + i);
        List<String> history = TokenManager.getSearchHistory(app);
        assertEquals(10, history.size());
        assertEquals("q11", history.get(0));
        assertEquals("q2", history.get(9));

        // Adding a repeat moves it to the front rather than adding a copy, so the size stays ten.
        TokenManager.addSearchHistory(app, "q5");
        history = TokenManager.getSearchHistory(app);
        assertEquals("q5", history.get(0));
        assertEquals(10, history.size());
        assertEquals(1, history.stream().filter("q5"::equals).count());
    }

    @Test
    public void roomAndLanguageStateRules() {
        assertEquals(List.of("ko", "vi", "en"), TokenManager.getAllowedLanguages(app));
        TokenManager.saveAllowedLanguages(app, List.of("en"));
        assertEquals(List.of("en"), TokenManager.getAllowedLanguages(app));
        // Saving an empty list brings back the default ko, vi, en.
        TokenManager.saveAllowedLanguages(app, List.of());
        assertEquals(List.of("ko", "vi", "en"), TokenManager.getAllowedLanguages(app));

        // By default the amount gets comma grouping and a ₩ suffix. Once a currency code is saved,
        // that code is the suffix.
        assertEquals("150,000 ₩", TokenManager.formatCurrency(app, 150_000));
        TokenManager.saveCurrency(app, "VND");
        assertEquals("150,000 VND", TokenManager.formatCurrency(app, 150_000));

        TokenManager.saveRoomId(app, "1");
        TokenManager.saveSessionMode(app, "session");
        TokenManager.saveLastRoomCode(app, "101");
        // Clearing room data removes the room id and resets the mode to standalone, but keeps the
        // last room code, which the join screen's rejoin button reads.
        TokenManager.clearRoomData(app);
        assertNull(TokenManager.getRoomId(app));
        assertEquals("standalone", TokenManager.getSessionMode(app));
        assertEquals("101", TokenManager.getLastRoomCode(app));
    }

    @Test
    public void translationsLoadSwitchAndFallBack() {
        I18nManager i18n = I18nManager.getInstance();
        i18n.loadLanguage(app, "vi");
        assertEquals("Vào phòng", i18n.t("join_room"));
        assertEquals("Tiếng Việt", i18n.getCurrentLangLabel());

        i18n.loadLanguage(app, "xx");
        // With an unknown language loaded, a lookup gives back the key itself, or the fallback
        // when one is passed.
        assertEquals("join_room", i18n.t("join_room"));
        assertEquals("Join", i18n.t("join_room", "Join"));

        i18n.switchLanguage(app, "en");
        assertEquals("Join room", i18n.t("join_room"));
    }

    @Test
    public void debouncerRunsOnlyTheLastCallAndNothingOnceReleased() {
        List<String> ran = new ArrayList<>();
        Debouncer debouncer = new Debouncer(500);
        // The second call at 300 ms restarts the 500 ms wait, so at 799 ms nothing has run. At 800
        // ms only "b" runs, and "a" never does.
        debouncer.debounce(() -> ran.add("a"));
        idle(300);
        debouncer.debounce(() -> ran.add("b"));
        idle(499);
        assertTrue(ran.isEmpty());
        idle(1);
        assertEquals(List.of("b"), ran);

        // After release, a new call schedules nothing and nothing stays pending.
        debouncer.release();
        debouncer.debounce(() -> ran.add("c"));
        idle(1000);
        assertEquals(List.of("b"), ran);
        assertFalse(debouncer.isPending());
    }

    @Test
    public void nowPlayingTimeAndSeekArithmetic() {
        NowPlayingView view = new NowPlayingView(app);
        TextView current = view.findViewById(R.id.tv_time_current);
        SeekBar progress = view.findViewById(R.id.seek_progress);
        // The duration is 3,725,000 ms, which is 3725 s, or 62 min 5 s. The total shows "62:05",
        // so minutes are not folded into hours.
        view.update("v1", "Song", null, false, 0, 3_725_000);
        assertEquals("62:05", text(view.findViewById(R.id.tv_time_total)));
        assertEquals("0:00", text(current));

        // Dropping the bar at 1000 shows the full duration. Dropping it at 250 shows 250/1000 ×
        // 3725 s = 931.25 s, which displays as 15:31.
        release(progress, 1000);
        assertEquals("62:05", text(current));
        release(progress, 250);
        assertEquals("15:31", text(current));
        // A status sent before the seek took effect leaves the dropped position in place.
        view.update("v1", "Song", null, false, 60_000, 0);
        assertEquals("15:31", text(current));

        view.update("v1", "Song", null, false, 930_000, 0);
        assertEquals("15:30", text(current));
        // 930,000 / 3,725,000 × 1000 = 249.66, and the bar shows 249.
        assertEquals(249, progress.getProgress());
        view.update("v1", "Song", null, false, 931_500, 0);
        // A status 1.5 s from the shown time leaves the display alone, while the 940,000 below (10
        // s away) replaces it.
        assertEquals("15:30", text(current));
        view.update("v1", "Song", null, false, 940_000, 0);
        assertEquals("15:40", text(current));
    }

    @Test
    public void nowPlayingKeepsTickingAfterAResumeAndADrag() {
        NowPlayingView view = new NowPlayingView(app);
        TextView current = view.findViewById(R.id.tv_time_current);
        view.update("v1", "Song", null, false, 0, 240_000);

        view.findViewById(R.id.btn_play_pause).performClick();
        view.update("v1", "Song", null, true, 0, 240_000);
        idle(3000);
        // Once playing, the time counts up on its own: 3 s of looper time gives 0:03 with no new
        // status.
        assertEquals("0:03", text(current));

        release(view.findViewById(R.id.seek_progress), 250);
        view.update("v1", "Song", null, true, 60_000, 240_000);
        idle(3000);
        // After a drop at 250 of 240 s (60 s) and a matching status, the clock keeps ticking and
        // reaches 1:03.
        assertEquals("1:03", text(current));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void release(SeekBar bar, int value) {
        // Drives the listener the way a finger would, with start, move and stop. The view sees a
        // drop, not a bare progress change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
