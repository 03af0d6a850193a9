/*
 * Shows the current song of a room's player and sends playback commands for it. update() supplies
 * the server's song, play state, position and duration. Between calls, a one-second ticker on the
 * main looper advances currentPositionMs so the time labels and progress bar keep moving. Dragging
 * the progress bar stops the ticker and records a pending seek, which holds the local position
 * until a server position near the target or the seek's reply arrives. Buttons and the volume bar
 * post to player/control with the room id from TokenManager, and detaching the view stops the
 * ticker.
 */
package com.ixnenex.remote.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

/**
 * Now Playing view component.
 * Displays: thumbnail, title, time, seek bar (playable), controls, volume.
 * Interpolates currentPositionMs between server updates so the progress keeps moving.
 */
public class NowPlayingView extends FrameLayout {

    private static final String TAG = "NowPlayingView";

    private ImageView ivThumbnail;
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvTimeCurrent;
    private TextView tvTimeTotal;
    private SeekBar seekProgress;
    private ImageButton btnPrev;
    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnReplay;
    private SeekBar seekVolume;

    /**
     * Last known play state: update() sets it and the play/pause button flips it locally.
     */
    private boolean isPlaying = false;
    /**
     * Song length in ms. Zero means unknown, which makes both seek targets and bar progress zero.
     */
    private int durationMs = 0;
    /**
     * True while the user drags the progress bar; update() and the ticker leave the position and
     * the bar untouched meanwhile.
     */
    private boolean seekFromUser = false;
    
    /**
     * Set when a seek is sent and not yet confirmed. While true, the ticker stops advancing and
     * update() keeps the local position.
     */
    private boolean isPendingSeek = false;
    /**
     * Seek target in ms, compared with incoming server positions to decide when the seek has taken
     * effect.
     */
    private int pendingSeekPositionMs = 0;
    
    /**
     * Position shown to the user. The ticker adds 1000 per tick, and update() resyncs it from the
     * server.
     */
    private int currentPositionMs = 0;
    /**
     * The handler is created on first start. The runnable is replaced on each start, so only one
     * chain of ticks is queued at a time.
     */
    private Handler smoothHandler;
    private Runnable smoothRunnable;
    /**
     * Id of the last song, stored as an empty string when null; update() compares against it to
     * detect a song change.
     */
    private String currentVideoId;

    public NowPlayingView(Context context) {
        super(context);
        init(context);
    }

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NowPlayingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this view, binds the widgets and wires their listeners. All three
     * constructors call it, so the widgets exist before any update().
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_now_playing, this, true);

        ivThumbnail = findViewById(R.id.iv_thumbnail);
        tvTitle = findViewById(R.id.tv_title);
        tvStatus = findViewById(R.id.tv_status);
        tvTimeCurrent = findViewById(R.id.tv_time_current);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        seekProgress = findViewById(R.id.seek_progress);

        btnPrev = findViewById(R.id.btn_prev);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnNext = findViewById(R.id.btn_next);
        btnReplay = findViewById(R.id.btn_replay);
        
        seekVolume = findViewById(R.id.seek_volume);

        btnPrev.setOnClickListener(v -> sendControl("previous"));
        // The state is flipped locally right after sending, so the icon changes and a resumed
        // song ticks before any reply. The next update() replaces it with the server state.
        btnPlayPause.setOnClickListener(v -> {
            sendControl(isPlaying ? "pause" : "resume");
            isPlaying = !isPlaying;
            updatePlayPauseIcon();
            if (isPlaying) startSmoothTimer();
        });
        btnNext.setOnClickListener(v -> sendControl("skip"));
        btnReplay.setOnClickListener(v -> sendControl("replay"));
        
        // Volume runs from 0 to 100 and starts at 80, the same default getVolume() returns when
        // the bar is absent.
        seekVolume.setMax(100);
        seekVolume.setProgress(80);
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the drag ends, so one gesture makes one request rather
                // than one per step.
                sendVolume(seekBar.getProgress());
            }
        });

        // Progress uses a 0 to 1000 scale rather than milliseconds so it fits any song length;
        // durationMs converts between the two.
        seekProgress.setMax(1000);
        seekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the ticker here keeps it from moving the thumb under the user's finger.
                seekFromUser = true;
                stopSmoothTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekFromUser = false;
                int progress = seekBar.getProgress();
                // Maps the 0 to 1000 thumb position back to ms, using long math so the product
                // cannot overflow int. For example, progress 250 on a 240000 ms song gives 60000
                // ms. With an unknown duration the target is 0.
                int posMs = durationMs > 0 ? (int) (((long) durationMs * progress) / 1000) : 0;
                
                // The seek is marked pending before sending, so updates that still carry the old
                // position cannot pull the display back.
                isPendingSeek = true;
                pendingSeekPositionMs = posMs;
                currentPositionMs = posMs;
                updateTimeDisplay();
                // Keep the thumb exactly where the user dropped it
                seekProgress.setProgress(progress); 
                
                sendSeek(posMs);
                // The ticker stopped when the drag began.
                if (isPlaying) startSmoothTimer();
            }
        });
    }

    public void update(String videoId, String title, String thumbnail, boolean playing) {
        // Shorthand with no position or duration. The zero duration leaves the stored one
        // unchanged.
        update(videoId, title, thumbnail, playing, 0, 0);
    }

    public void update(String videoId, String title, String thumbnail, boolean playing,
                       int positionMs, int durationMs) {
        // A song counts as new when the id differs from the stored one, or when none was stored
        // and a non-empty id arrives, as on the first call after construction.
        boolean isNewVideo = (currentVideoId != null && !currentVideoId.equals(videoId)) ||
                             (currentVideoId == null && videoId != null && !videoId.isEmpty());
                             
        this.currentVideoId = videoId != null ? videoId : "";
        
        // Only a positive duration replaces the stored one, so updates that lack it keep the last
        // known length.
        if (durationMs > 0) {
            this.durationMs = durationMs;
        }
        
        // The previous state is kept to decide below whether the ticker must be restarted.
        boolean wasPlaying = isPlaying;
        this.isPlaying = playing;

        if (tvTitle != null) {
            tvTitle.setText(title != null ? title : "");
        }

        if (ivThumbnail != null && getContext() != null) {
            if (thumbnail != null && !thumbnail.isEmpty()) {
                // Glide loads the image asynchronously; an empty or null URL clears the old
                // thumbnail instead.
                Glide.with(getContext())
                        .load(thumbnail)
                        .centerCrop()
                        .into(ivThumbnail);
            } else {
                ivThumbnail.setImageDrawable(null);
            }
        }

        // During a drag the server position is ignored, so the thumb and label follow the finger.
        if (!seekFromUser) {
            // A pending seek is resolved by the first update whose position lands within 2000 ms
            // of the target, or by the seek's own reply. Until then the local target is kept.
            if (isPendingSeek) {
                // If the server is within 2.0 seconds of our seek destination,
                // assume it has accepted the seek and take its position.
                if (Math.abs(positionMs - pendingSeekPositionMs) < 2000) {
                    isPendingSeek = false;
                    currentPositionMs = positionMs;
                }
            }
            
            // Example: local 61000 and server 62500 differ by 1500, so the local value stays.
            // Server 64000 differs by 3000, so the display jumps to 64000.
            if (!isPendingSeek) {
                // Sync if drift is more than 2 seconds or a new song was loaded
                if (Math.abs(currentPositionMs - positionMs) > 2000 || isNewVideo) {
                    currentPositionMs = positionMs;
                }
            }
            updateTimeDisplay();
        }

        updatePlayPauseIcon();
        
        if (isPlaying) {
            // Restart the one-second ticker if playback just started or the song changed
            if (!wasPlaying || isNewVideo) {
                stopSmoothTimer();
                startSmoothTimer();
            }
        } else {
            stopSmoothTimer();
        }
    }

    /**
     * Schedules a tick every 1000 ms on the main thread. The previous runnable is removed first,
     * so calling this twice does not make the clock run double speed.
     */
    private void startSmoothTimer() {
        if (smoothHandler == null) {
            smoothHandler = new Handler(Looper.getMainLooper());
        }
        if (smoothRunnable != null) {
            smoothHandler.removeCallbacks(smoothRunnable);
        }
        smoothRunnable = new Runnable() {
            @Override
            public void run() {
                // The chain ends on its own once playback stops or a drag begins, because it
                // reposts only while both conditions hold. A pending seek keeps the chain alive
                // without advancing the position.
                if (isPlaying && !seekFromUser) {
                    if (!isPendingSeek) {
                        currentPositionMs += 1000;
                        
                        // Cap to duration
                        if (durationMs > 0 && currentPositionMs > durationMs) {
                            currentPositionMs = durationMs;
                        }
                        updateTimeDisplay();
                    }
                    smoothHandler.postDelayed(this, 1000);
                }
            }
        };
        smoothHandler.postDelayed(smoothRunnable, 1000);
    }

    /**
     * Removes only the latest runnable. startSmoothTimer cancels the one before it, so that is the
     * only one queued.
     */
    private void stopSmoothTimer() {
        if (smoothHandler != null && smoothRunnable != null) {
            smoothHandler.removeCallbacks(smoothRunnable);
        }
    }

    /**
     * Writes both labels and, unless a drag is in progress, the bar. For example, 60000 of 240000
     * ms gives progress 250. The result is clamped to 0..1000, so a position past the end still
     * shows a full bar.
     */
    private void updateTimeDisplay() {
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setText(formatTime(currentPositionMs));
        }
        if (tvTimeTotal != null) {
            tvTimeTotal.setText(formatTime(durationMs));
        }
        if (seekProgress != null && !seekFromUser) {
            int progress = durationMs > 0 ? (int) (((long) currentPositionMs * 1000) / durationMs) : 0;
            seekProgress.setProgress(Math.min(1000, Math.max(0, progress)));
        }
    }

    /**
     * Clamps to 0..100 and moves only the bar. No request is sent, because sendVolume runs only
     * from the drag listener.
     */
    public void setVolume(int volume) {
        if (seekVolume != null) {
            int safeVol = Math.max(0, Math.min(100, volume));
            seekVolume.setProgress(safeVol);
        }
    }

    public int getVolume() {
        // Falls back to 80, matching the bar's starting value.
        return seekVolume != null ? seekVolume.getProgress() : 80;
    }

    /**
     * Formats whole minutes and seconds and drops the ms remainder; for example, 125400 gives
     * 2:05. Zero or negative gives 0:00, and minutes are never split into hours.
     */
    private static String formatTime(int ms) {
        if (ms <= 0) return "0:00";
        int sec = ms / 1000;
        int m = sec / 60;
        int s = sec % 60;
        return String.format("%d:%02d", m, s);
    }

    /**
     * Posts a seek action with the target in ms. Both reply paths clear the pending flag, so the
     * ticker and update() return to normal syncing.
     */
    private void sendSeek(int positionMs) {
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) {
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("action", "seek");
            body.put("value", positionMs);
        } catch (Exception e) {
            Log.e(TAG, "Error building seek request", e);
            // Clearing the flag when the body fails to build keeps the display from waiting on a
            // seek that was never sent.
            isPendingSeek = false;
            return;
        }

        ApiClient.getInstance(getContext()).postAsync("player/control", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        isPendingSeek = false;
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Error sending seek", e);
                        isPendingSeek = false;
                    }
                });
    }

    /**
     * Sets the icon, status text and colour from isPlaying. A failing colour lookup is swallowed
     * and leaves the previous colour in place.
     */
    private void updatePlayPauseIcon() {
        if (btnPlayPause == null) return;
        btnPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        if (tvStatus != null && getContext() != null) {
            tvStatus.setText(isPlaying ? "\u25B6Playing" : "\u23F8Paused");
            try {
                int color = isPlaying 
                    ? getContext().getResources().getColor(R.color.playing, null)
                    : getContext().getResources().getColor(R.color.paused, null);
                tvStatus.setTextColor(color);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Posts a named player action. Unlike seek and volume, a missing room shows a toast. A reply
     * with no success field counts as success, while an explicit false shows the server's message.
     */
    private void sendControl(String action) {
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "Please join a room first", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("action", action);
        } catch (Exception e) {
            Log.e(TAG, "Error building control request", e);
            return;
        }

        ApiClient.getInstance(getContext()).postAsync("player/control", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        boolean success = response.optBoolean("success", true);
                        if (!success && getContext() != null) {
                            Toast.makeText(getContext(),
                                    response.optString("message", "Error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Error: " + (e != null ? e.getMessage() : "Unknown"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts the new 0 to 100 volume. A successful reply is ignored; an error only shows a toast.
     */
    private void sendVolume(int volume) {
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) {
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("action", "volume");
            body.put("value", volume);
        } catch (Exception e) {
            Log.e(TAG, "Error building volume request", e);
            return;
        }

        ApiClient.getInstance(getContext()).postAsync("player/control", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Volume error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticker so a queued tick no longer updates a detached view.
        stopSmoothTimer();
    }
}
