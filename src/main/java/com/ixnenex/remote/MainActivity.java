/*
 * Runs the remote-control screen for a joined room. It shows the room header, action buttons
 * switched on by feature flags, a session countdown and a now-playing view, and it holds the
 * search and queue fragments. Live events come in as local broadcasts on eventReceiver, and each
 * registered action goes to a handler that refreshes the queue, updates now-playing, shows a
 * snackbar or moves the timer. The countdown is fed by loadRoomStatus, which runs once at creation
 * and then every 10 seconds, and by approved extensions; both paths share remainingMillis and
 * serverEndTimeMillis. A missing session in session mode, or a session-ended event, clears room
 * data and returns to the join screen.
 */
package com.ixnenex.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ConfigApi;
import com.ixnenex.remote.service.PusherService;
import com.ixnenex.remote.ui.BillDialog;
import com.ixnenex.remote.ui.CallStaffDialog;
import com.ixnenex.remote.ui.EffectsPopup;
import com.ixnenex.remote.ui.ExtendDialog;
import com.ixnenex.remote.ui.LanguageSelector;
import com.ixnenex.remote.ui.MenuDialog;
import com.ixnenex.remote.ui.NowPlayingView;
import com.ixnenex.remote.ui.QueueFragment;
import com.ixnenex.remote.ui.RoomJoinActivity;
import com.ixnenex.remote.ui.SearchFragment;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

/**
 * Main remote control screen
 * Displays room info, timer, now playing, quick actions, and hosts Search + Queue fragments
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    // Local broadcast action constants
    public static final String ACTION_SONG_ADDED = "com.ixnenex.remote.SONG_ADDED";
    /**
     * The action strings are public so that senders elsewhere, such as the push service, can
     * broadcast them; registerEventReceivers must list every one of them, or the switch below
     * never sees that action.
     */
    public static final String ACTION_SONG_REMOVED = "com.ixnenex.remote.SONG_REMOVED";
    public static final String ACTION_SONG_ENDED = "com.ixnenex.remote.SONG_ENDED";
    public static final String ACTION_QUEUE_REORDERED = "com.ixnenex.remote.QUEUE_REORDERED";
    public static final String ACTION_PLAYER_STATE = "com.ixnenex.remote.PLAYER_STATE";
    public static final String ACTION_LANGUAGE_CHANGED = "com.ixnenex.remote.LANGUAGE_CHANGED";
    public static final String ACTION_NOTIFICATION = "com.ixnenex.remote.NOTIFICATION";
    public static final String ACTION_EXTENSION_RESULT = "com.ixnenex.remote.EXTENSION_RESULT";
    public static final String ACTION_ORDER_STATUS = "com.ixnenex.remote.ORDER_STATUS";
    public static final String ACTION_TIME_WARNING = "com.ixnenex.remote.TIME_WARNING";
    public static final String ACTION_SESSION_ENDED = "com.ixnenex.remote.SESSION_ENDED";

    /**
     * This is null until connectPusher finds a non-empty room id, and null again after onDestroy,
     * so every use checks for null first.
     */
    private PusherService pusherService;
    /**
     * This is read from TokenManager in onCreate and again in onResume; loadRoomStatus and
     * connectPusher do nothing while it is null or empty.
     */
    private String roomId;

    // UI components
    private TextView tvRoomName;
    private TextView tvTimer;
    private ImageButton btnLanguage;
    private ImageButton btnExtend;
    private ImageButton btnMenu;
    private ImageButton btnCallStaff;
    private Button btnBill;
    private NowPlayingView nowPlayingView;

    // Timer
    private CountDownTimer countdownTimer;
    /**
     * This holds the milliseconds left as of the last tick; zero or less means no countdown has
     * run yet, and that forces the next status poll to restart the timer.
     */
    private long remainingMillis;
    /**
     * This is the wall-clock time at which the session ends, in epoch milliseconds, rebuilt from
     * each poll's time_remaining and pushed later by approved extensions; 0 means unknown.
     */
    private long serverEndTimeMillis; // Absolute end time calculated from server

    // Periodic room status polling
    private Handler roomStatusHandler;
    private Runnable roomStatusRunnable;
    /**
     * Polls fire every 10000 ms, measured from when the previous runnable ran, not from when its
     * request finished.
     */
    private static final int ROOM_STATUS_POLL_INTERVAL = 10000; // 10 seconds

    // Local event receiver
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored; the four queue actions share one branch
            // because each only needs the queue fragment to reload.
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case ACTION_SONG_ADDED:
                case ACTION_SONG_REMOVED:
                case ACTION_SONG_ENDED:
                case ACTION_QUEUE_REORDERED:
                    refreshQueue();
                    break;

                case ACTION_PLAYER_STATE:
                    handlePlayerState(intent);
                    break;

                case ACTION_LANGUAGE_CHANGED:
                    handleLanguageChanged(intent);
                    break;

                case ACTION_NOTIFICATION:
                    handleNotification(intent);
                    break;

                case ACTION_EXTENSION_RESULT:
                    handleExtensionResult(intent);
                    break;

                case ACTION_ORDER_STATUS:
                    handleOrderStatus(intent);
                    break;

                case ACTION_TIME_WARNING:
                    handleTimeWarning(intent);
                    break;

                case ACTION_SESSION_ENDED:
                    handleSessionEnded();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The room id must be read before connectPusher, loadRoomStatus and setupButtons run,
        // because each of them captures or checks this field.
        roomId = TokenManager.getRoomId(this);

        // Initialize UI
        tvRoomName = findViewById(R.id.tv_room_name);
        tvTimer = findViewById(R.id.tv_timer);

        // Không hiển thị timer cho duration mode
        String sessionMode = TokenManager.getSessionMode(this);
        // Here a missing stored mode counts as session mode, so the timer stays visible until a
        // status reply hides it.
        boolean isSessionMode = sessionMode == null || "session".equals(sessionMode);
        if (tvTimer != null) {
            tvTimer.setVisibility(isSessionMode ? View.VISIBLE : View.GONE);
        }

        btnLanguage = findViewById(R.id.btn_language);
        btnExtend = findViewById(R.id.btn_extend);
        btnMenu = findViewById(R.id.btn_menu);
        btnCallStaff = findViewById(R.id.btn_call_staff);
        btnBill = findViewById(R.id.btn_bill);
        nowPlayingView = findViewById(R.id.now_playing_view);

        // setupButtons attaches listeners before applyFeatureFlags sets visibility, and
        // applyFeatureFlags runs again once the config refresh succeeds, so buttons can appear or
        // disappear after the first draw.
        setupHeader();
        setupButtons();
        applyFeatureFlags();

        // Refresh config to sync latest feature flags
        ConfigApi.loadAndSaveConfig(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The config callback may arrive off the main thread, so the visibility change is
                // posted to the UI thread.
                runOnUiThread(() -> applyFeatureFlags());
            }

            @Override
            public void onError(Exception e) {
                // Keep the feature flags already applied
            }
        });

        // Register event receiver
        registerEventReceivers();

        // Connect Pusher
        connectPusher();

        // Load room status to init timer & now playing
        loadRoomStatus();

        // Start periodic room status polling (10s interval)
        // This ensures time_remaining is always fresh from the server
        startRoomStatusPolling();

        // Add fragments if first launch
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragments, so adding them
            // again only on first launch avoids duplicates in each container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container_search, new SearchFragment())
                    .replace(R.id.container_queue, new QueueFragment())
                    .commit();
        }
    }

    /**
     * Setup header with room name
     */
    private void setupHeader() {
        String roomName = TokenManager.getRoomName(this);
        String roomCode = TokenManager.getRoomCode(this);

        I18nManager i18n = I18nManager.getInstance();
        // Without a stored room name, the header falls back to the translated word for room plus
        // the room code, so a code of A1 reads as that word followed by " A1".
        tvRoomName.setText(roomName != null ? roomName : i18n.t("room") + " " + roomCode);
    }

    /**
     * Apply feature flags — show/hide buttons based on room config
     */
    private void applyFeatureFlags() {
        // Food order (menu button)
        btnMenu.setVisibility(
                TokenManager.hasFeature(this, "allow_food_order") ? View.VISIBLE : View.GONE);

        // Service call
        btnCallStaff.setVisibility(
                TokenManager.hasFeature(this, "allow_service_call") ? View.VISIBLE : View.GONE);

        // Extend (if feature flag is on)
        boolean canExtend = TokenManager.hasFeature(this, "allow_extension_request");
        // The extend button is the only flag whose result is kept in a local, but it is used just
        // like the others: absent or false hides the button with GONE, which also frees its layout
        // space.
        btnExtend.setVisibility(canExtend ? View.VISIBLE : View.GONE);

        // Payment / Bill
        if (btnBill != null) {
            // The bill button is not present in every layout, so every reference to it is guarded
            // by a null check.
            btnBill.setVisibility(
                    TokenManager.hasFeature(this, "show_payment_on_tv") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Setup quick action buttons with click listeners
     */
    private void setupButtons() {
        I18nManager i18n = I18nManager.getInstance();

        // The effects popup is anchored to the tapped view, which is why it receives v instead of
        // the activity's own button field.
        findViewById(R.id.btn_effects).setOnClickListener(v -> new EffectsPopup(this).show(v));

        // The language selector gets the roomId value at tap time, because the lambda reads the
        // field rather than a copy made at setup.
        btnLanguage.setOnClickListener(v -> {
            LanguageSelector.show(this, roomId, btnLanguage);
        });

        btnExtend.setOnClickListener(v -> {
            ExtendDialog dialog = new ExtendDialog();
            dialog.show(getSupportFragmentManager(), "extend");
        });

        btnMenu.setOnClickListener(v -> {
            MenuDialog dialog = new MenuDialog();
            dialog.show(getSupportFragmentManager(), "menu");
        });

        btnCallStaff.setOnClickListener(v -> {
            // Only the staff-call dialog is built through a factory with the room id; the other
            // dialogs take no arguments here.
            CallStaffDialog dialog = CallStaffDialog.newInstance(roomId);
            dialog.show(getSupportFragmentManager(), "call_staff");
        });

        if (btnBill != null) {
            // The bill text is set here, so calling setupButtons again after a language change
            // relabels the button; the listeners it sets replace the earlier ones.
            btnBill.setText(i18n.t("bill"));
            btnBill.setOnClickListener(v -> {
                BillDialog dialog = new BillDialog();
                dialog.show(getSupportFragmentManager(), "bill");
            });
        }
    }

    /**
     * Start periodic room status polling to keep timer fresh
     */
    private void startRoomStatusPolling() {
        // The handler is bound to the main looper, so the runnable and its rescheduling always run
        // on the UI thread.
        roomStatusHandler = new Handler(Looper.getMainLooper());
        roomStatusRunnable = new Runnable() {
            @Override
            public void run() {
                loadRoomStatus();
                // The runnable re-posts itself after starting each request, which keeps the loop
                // alive until onDestroy removes its callbacks.
                roomStatusHandler.postDelayed(this, ROOM_STATUS_POLL_INTERVAL);
            }
        };
        // The first scheduled poll is delayed, because onCreate has already called loadRoomStatus
        // directly.
        roomStatusHandler.postDelayed(roomStatusRunnable, ROOM_STATUS_POLL_INTERVAL);
    }

    /**
     * Load room status from API to initialize timer and now playing
     */
    private void loadRoomStatus() {
        if (roomId == null || roomId.isEmpty()) {
            return;
        }

        // The room id is appended to the query string as is, and the request runs asynchronously,
        // so the reply may arrive after the activity has changed state.
        ApiClient.getInstance(this).getAsync("room/status?room_id=" + roomId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // An answer that comes after onDestroy starts no countdown.
                if (isDestroyed()) return;
                // A reply with no success key counts as success; only an explicit false is
                // dropped.
                if (!response.optBoolean("success", true)) return;

                JSONObject data = response.optJSONObject("data");
                // Servers that send a flat object without a data wrapper are handled by reading
                // the fields from the top level.
                if (data == null) data = response;

                // Check session mode
                String currentSessionMode = TokenManager.getSessionMode(MainActivity.this);
                // Unlike onCreate, a missing stored mode is treated here as not session mode, so a
                // null session then never triggers the logout branch.
                boolean isSessionMode = "session".equals(currentSessionMode);

                JSONObject session = data.optJSONObject("session");

                // Session was closed/deleted/expired
                if (isSessionMode && session == null) {
                    // This mirrors handleSessionEnded but also stops the timer and the polling
                    // before finishing, so no later poll runs against cleared room data.
                    runOnUiThread(() -> {
                        if (pusherService != null) pusherService.disconnect();
                        if (countdownTimer != null) countdownTimer.cancel();
                        if (roomStatusHandler != null && roomStatusRunnable != null)
                            roomStatusHandler.removeCallbacks(roomStatusRunnable);
                        TokenManager.clearRoomData(MainActivity.this);
                        startActivity(new Intent(MainActivity.this, RoomJoinActivity.class));
                        finish();
                    });
                    return;
                }

                // In duration mode the timer stays hidden, although the countdown below is still
                // updated.
                if (!isSessionMode && tvTimer != null) {
                    tvTimer.setVisibility(View.GONE);
                }

                // When there is no session both values stay 0, so the countdown can restart at
                // zero and show 00:00.
                long newEndTimeMillis = 0;
                long serverRemainingMillis = 0;
                if (session != null) {
                    int timeRemainMin = session.optInt("time_remaining", 0);
                    // time_remaining is in whole minutes: 45 becomes 45 * 60 * 1000 = 2,700,000
                    // ms, and the end time is now plus that amount.
                    serverRemainingMillis = timeRemainMin * 60L * 1000L;
                    newEndTimeMillis = System.currentTimeMillis() + serverRemainingMillis;
                }

                // Only update timer if this is first load OR timer drifted > 30s
                // This prevents fighting with local countdown's natural decrease
                if (remainingMillis <= 0 || serverEndTimeMillis <= 0
                        || Math.abs(newEndTimeMillis - serverEndTimeMillis) > 30_000) {
                    // Because time_remaining is whole minutes, successive end times jump in steps
                    // of up to a minute; if the last end time was now+45:00 and the new one is
                    // now+45:45, the 45 s gap exceeds 30 s and the timer restarts, while a 20 s
                    // gap leaves the local countdown running.
                    serverEndTimeMillis = newEndTimeMillis;
                    startCountdown(serverRemainingMillis);
                }

                // Parse now_playing and volume
                JSONObject nowPlaying = data.optJSONObject("now_playing");
                JSONObject playerState = data.optJSONObject("player_state");
                // The volume defaults to 80 when player_state or its volume field is missing, the
                // same default handlePlayerState uses.
                int volume = 80;
                if (playerState != null) {
                    volume = playerState.optInt("volume", 80);
                }

                if (nowPlayingView != null) {
                    if (nowPlaying != null) {
                        // Position and duration are read as ints in milliseconds and default to 0
                        // when absent.
                        int posMs = nowPlaying.optInt("position_ms", 0);
                        int durMs = nowPlaying.optInt("duration_ms", 0);
                        nowPlayingView.update(
                                nowPlaying.optString("video_id"),
                                nowPlaying.optString("title"),
                                nowPlaying.optString("thumbnail"),
                                nowPlaying.optBoolean("is_playing", true),
                                posMs, durMs
                        );
                        nowPlayingView.setVolume(volume);
                    } else {
                        // With nothing playing, the view is cleared with a null video id, an empty
                        // title and a paused state rather than being left on the previous song.
                        nowPlayingView.update(null, "", null, false, 0, 0);
                        nowPlayingView.setVolume(volume);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error loading room status", e);
            }
        });
    }

    /**
     * Start countdown timer
     */
    public void startCountdown(long millis) {
        // Setting remainingMillis at once means the drift check in loadRoomStatus sees the new
        // value even before the first tick.
        remainingMillis = millis;

        // Any running timer is cancelled first, so two timers never write to tvTimer at the same
        // time.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // Ticks come every second; CountDownTimer runs onTick and onFinish on the thread that
        // created it, which here is the UI thread.
        countdownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;

                // For 3,725,000 ms the total is 3725 s, which gives 1 h, 2 min and 5 s and
                // displays as 1:02:05; under an hour, 600,000 ms displays as 10:00.
                long totalSeconds = millisUntilFinished / 1000;
                long hours = totalSeconds / 3600;
                long minutes = (totalSeconds % 3600) / 60;
                long seconds = totalSeconds % 60;

                if (hours > 0) {
                    tvTimer.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
                } else {
                    tvTimer.setText(String.format("%02d:%02d", minutes, seconds));
                }

                // Change color when less than 15 minutes
                if (totalSeconds < 900) {
                    // Under 900 s, or 15 minutes, the text turns to the error color; 10:00 is
                    // shown in that color.
                    tvTimer.setTextColor(getColor(R.color.error));
                } else {
                    tvTimer.setTextColor(getColor(R.color.primary));
                }
            }

            @Override
            public void onFinish() {
                // On finish the display is forced to 00:00, because the last tick may fall just
                // before zero and leave 00:01 on screen.
                tvTimer.setText("00:00");
                tvTimer.setTextColor(getColor(R.color.error));
            }
        };

        countdownTimer.start();
    }

    /**
     * Register local event broadcast receivers
     */
    private void registerEventReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SONG_ADDED);
        filter.addAction(ACTION_SONG_REMOVED);
        filter.addAction(ACTION_SONG_ENDED);
        filter.addAction(ACTION_QUEUE_REORDERED);
        filter.addAction(ACTION_PLAYER_STATE);
        filter.addAction(ACTION_LANGUAGE_CHANGED);
        filter.addAction(ACTION_NOTIFICATION);
        filter.addAction(ACTION_EXTENSION_RESULT);
        filter.addAction(ACTION_ORDER_STATUS);
        filter.addAction(ACTION_TIME_WARNING);
        filter.addAction(ACTION_SESSION_ENDED);

        // These are in-process broadcasts, so only senders inside this app reach eventReceiver;
        // the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    }

    /**
     * Connect to Pusher
     */
    private void connectPusher() {
        // No push connection is made without a room id, and pusherService stays null in that case.
        if (roomId != null && !roomId.isEmpty()) {
            pusherService = new PusherService(this);
            pusherService.connect(roomId);
        }
    }

    /**
     * Refresh queue fragment
     */
    private void refreshQueue() {
        // The queue fragment is looked up by container each time rather than held in a field, so a
        // fragment restored after recreation is still found.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_queue);
        if (fragment instanceof QueueFragment) {
            ((QueueFragment) fragment).refreshQueue();
        }
    }

    /**
     * Refresh the queue after a song is added
     */
    public void refreshQueueFromAdd() {
        // This public entry point lets other screens trigger the same queue refresh that song
        // broadcasts cause.
        refreshQueue();
    }

    /**
     * Handle player state update
     */
    private void handlePlayerState(Intent intent) {
        // Player-state extras use the same defaults as the status poll: is_playing true, position
        // and duration 0, and volume 80.
        if (nowPlayingView == null) return;

        String videoId = intent.getStringExtra("video_id");
        String title = intent.getStringExtra("title");
        String thumbnail = intent.getStringExtra("thumbnail");
        boolean isPlaying = intent.getBooleanExtra("is_playing", true);
        int positionMs = intent.getIntExtra("position_ms", 0);
        int durationMs = intent.getIntExtra("duration_ms", 0);
        int volume = intent.getIntExtra("volume", 80);

        nowPlayingView.update(videoId, title, thumbnail, isPlaying, positionMs, durationMs);
        nowPlayingView.setVolume(volume);
    }

    /**
     * Handle language changed event
     */
    private void handleLanguageChanged(Intent intent) {
        // Events without a language extra change nothing.
        String langCode = intent.getStringExtra("language");
        if (langCode != null) {
            TokenManager.saveLanguageCode(this, langCode);
            // The code is saved before the strings are loaded, so the stored choice and the loaded
            // translations agree.
            I18nManager.getInstance().loadLanguage(this, langCode);

            // Update UI text
            setupHeader();
            // setupButtons is rerun to relabel the bill button; button visibility is left as it
            // is.
            setupButtons();
        }
    }

    /**
     * Handle notification event
     */
    private void handleNotification(Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            // The snackbar is attached to root_layout; messages without text are skipped.
            Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Handle extension request result
     */
    private void handleExtensionResult(Intent intent) {
        boolean approved = intent.getBooleanExtra("approved", false);
        int addedMinutes = intent.getIntExtra("added_minutes", 0);

        // Minutes are added only when the extension is approved and an end time is already known;
        // 15 added minutes move the end by 15 * 60 * 1000 = 900,000 ms.
        if (approved && addedMinutes > 0 && serverEndTimeMillis > 0) {
            // Update server-calculated end time
            serverEndTimeMillis += addedMinutes * 60 * 1000L;
            // The new remaining time is measured from the end time, not from remainingMillis, so
            // time that passed since the last tick is not counted twice.
            long newRemaining = serverEndTimeMillis - System.currentTimeMillis();
            // If the moved end is still in the past, the current countdown is left running.
            if (newRemaining > 0) {
                startCountdown(newRemaining);
            }
        }

        // The message is shown whether or not the extension was approved.
        String message = intent.getStringExtra("message");
        if (message != null) {
            Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Handle order status update
     */
    private void handleOrderStatus(Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Handle time warning - show remaining minutes
     */
    private void handleTimeWarning(Intent intent) {
        // A missing minutes extra is shown as 10.
        int minutes = intent.getIntExtra("minutes", 10);

        I18nManager i18n = I18nManager.getInstance();
        // The translated template must contain the literal {minutes}; with 5 minutes that
        // placeholder becomes 5.
        String message = i18n.t("notify.time_warning").replace("{minutes}", String.valueOf(minutes));
        Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Handle session ended - return to room join
     */
    private void handleSessionEnded() {
        // Polling and the countdown are not stopped here; onDestroy, which follows finish, stops
        // them.
        if (pusherService != null) {
            pusherService.disconnect();
        }
        // Room data is cleared before the join screen starts, so that screen does not see the old
        // room.
        TokenManager.clearRoomData(this);
        Intent intent = new Intent(this, RoomJoinActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Get current room ID
     */
    public String getRoomId() {
        // Fragments and dialogs read the room id through this getter, so they see any change made
        // in onResume.
        return roomId;
    }

    /**
     * Get NowPlayingView for external updates
     */
    public NowPlayingView getNowPlayingView() {
        // The view is exposed for other screens to update; it may be null if the layout lacks
        // now_playing_view.
        return nowPlayingView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read roomId — it may have changed while this screen was in the background
        String newRoomId = TokenManager.getRoomId(this);
        // A changed, non-null room id drops the old push connection and subscribes again; polling
        // picks up the new id on its next run.
        if (newRoomId != null && !newRoomId.equals(roomId)) {
            roomId = newRoomId;
            // Room changed — reconnect Pusher to subscribe to correct channels
            if (pusherService != null) {
                pusherService.disconnect();
            }
            connectPusher();
        } else {
            // When the stored id is null, the field becomes null too, which makes later polls and
            // push connects do nothing.
            roomId = newRoomId;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop room status polling
        if (roomStatusHandler != null && roomStatusRunnable != null) {
            // The handler and runnable are removed first so no poll is scheduled after
            // destruction; their fields are then set to null.
            roomStatusHandler.removeCallbacks(roomStatusRunnable);
            roomStatusHandler = null;
            roomStatusRunnable = null;
        }

        // Unregister receivers
        try {
            // The receiver is unregistered here; if it was never registered, the
            // IllegalArgumentException that LocalBroadcastManager throws is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered
        }

        // Cleanup Pusher
        if (pusherService != null) {
            // cleanup is used here, unlike the disconnect calls elsewhere, and the field is then
            // set to null so no later code reaches the service.
            pusherService.cleanup();
            pusherService = null;
        }

        // Stop timer
        if (countdownTimer != null) {
            // The countdown is cancelled so that no tick writes to tvTimer after the activity is
            // destroyed.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
