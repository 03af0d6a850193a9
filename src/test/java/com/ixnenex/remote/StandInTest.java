package com.ixnenex.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.ui.RoomJoinActivity;
import com.ixnenex.remote.util.TokenManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/**
 * Each test gets a fresh stand-in store (stubs/) on free local ports, with the app pointed at it
 * through its settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected Application app;
    private final List<ActivityController<MainActivity>> mainScreens = new ArrayList<>();
    protected StandIn server;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TokenManager.clearAll(app);
        ApiClient.clearInstance();
        server = new StandIn(0, 0).start();
        System.setProperty("remote.api.base_url", server.baseUrl());
        System.setProperty("remote.pusher.host", "127.0.0.1");
        System.setProperty("remote.pusher.port", String.valueOf(server.socketPort()));
    }

    @After
    public void stopStandIn() throws Exception {
        // Main screens left open would keep their live channel and broadcast receivers into the next test.
        for (ActivityController<MainActivity> main : mainScreens) {
            if (!main.get().isDestroyed()) main.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("remote.api.base_url");
        System.clearProperty("remote.pusher.host");
        System.clearProperty("remote.pusher.port");
    }

    /** Tests begin behind the licence check: they store a token and an active licence themselves. */
    protected void storeActiveDevice() {
        TokenManager.saveAccessToken(app, "test-token");
        TokenManager.saveRefreshToken(app, "test-refresh");
        TokenManager.saveLicenseStatus(app, "active");
    }

    /**
     * Runs the main looper, 20 ms of its clock at a time, until the app's background calls have
     * brought the condition about, for at most 10 s.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && !condition.getAsBoolean()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper on for this much of its clock, for answers on their way that nothing on screen waits for. */
    protected static void settle(long millis) throws InterruptedException {
        for (long run = 0; run < millis; run += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    protected static boolean startedActivity(Activity activity, Class<?> target) {
        Intent next = started(activity);
        return next != null && next.getComponent().getClassName().equals(target.getName());
    }

    /** Opens the main screen; it is closed after the test. */
    protected ActivityController<MainActivity> openMainScreen(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mainScreens.add(main);
        return main;
    }

    /** Joins a room through the join screen and opens the main screen the way the app does. */
    protected ActivityController<MainActivity> joinRoom(String code) throws InterruptedException {
        RoomJoinActivity join = Robolectric.buildActivity(RoomJoinActivity.class).setup().get();
        ((TextView) join.findViewById(R.id.et_room_code)).setText(code);
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> startedActivity(join, MainActivity.class));
        ActivityController<MainActivity> main = openMainScreen(shadowOf(join).getNextStartedActivity());
        waitFor(() -> server.live().subscribers("private-room-" + TokenManager.getRoomId(app)) == 1);
        return main;
    }

    /** The text of the last snackbar on the screen, or "". */
    protected static String snackbar(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found.isEmpty() ? "" : text(found.get(found.size() - 1));
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
