/*
 * Holds app-wide constants: push-channel and API settings, preference file names, session mode
 * strings, polling intervals, cooldowns, debounce delays, search limits, and reconnect, retry and
 * timeout values. TokenManager uses DEFAULT_LANGUAGE, DEFAULT_CURRENCY, SESSION_MODE_STANDALONE
 * and MAX_SEARCH_HISTORY from here as its read defaults and its history cap.
 */
package com.ixnenex.remote.util;

/**
 * 앱 전체에서 사용하는 상수 모음
 */
public class Constants {

    /**
     * The private constructor means the class is only used through its static fields.
     */
    private Constants() {}

    // Pusher 설정
    public static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
    public static final String PUSHER_CLUSTER = "ap3";

    // API
    public static final String API_BASE_URL = "https://remote-service.example/api/";

    // SharedPreferences
    public static final String PREFS_NAME = "karaoke_remote_prefs";
    public static final String PREFS_ENCRYPTED_NAME = "karaoke_remote_encrypted_prefs";

    // Session modes
    public static final String SESSION_MODE_STANDALONE = "standalone";
    /**
     * TokenManager.getSessionMode returns the standalone value when no mode has been saved.
     */
    public static final String SESSION_MODE_SESSION = "session";

    // Timing (milliseconds)
    public static final long ACTIVATION_POLL_INTERVAL_MS = 5_000;
    public static final long LICENSE_CHECK_INTERVAL_MS = 15_000;
    public static final long ROOM_STATUS_POLL_INTERVAL_MS = 10_000;
    /**
     * Computed in int arithmetic as 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes and well
     * within int range before widening to long.
     */
    public static final long TIME_WARNING_THRESHOLD_MS = 15 * 60 * 1000;

    // Cooldowns (milliseconds)
    public static final long EFFECT_COOLDOWN_MS = 3_000;
    public static final long SEEK_COOLDOWN_MS = 15_000;

    // Debounce (milliseconds)
    public static final int SEARCH_DEBOUNCE_MS = 500;
    public static final int SUGGESTION_DEBOUNCE_MS = 200;

    // Search
    public static final int SEARCH_RESULTS_PER_PAGE = 20;
    /**
     * TokenManager.addSearchHistory trims the stored list to this many entries by dropping the
     * oldest ones.
     */
    public static final int MAX_SEARCH_HISTORY = 10;

    // Room
    public static final int ROOM_CODE_LENGTH = 3;

    // Default language
    public static final String DEFAULT_LANGUAGE = "ko";

    /**
     * Default currency — Korean Won
     */
    public static final String DEFAULT_CURRENCY = "KRW";

    // Pusher reconnection
    public static final int PUSHER_MAX_RECONNECT_ATTEMPTS = 20;
    public static final long PUSHER_INITIAL_RECONNECT_DELAY_MS = 1_000;
    public static final long PUSHER_MAX_RECONNECT_DELAY_MS = 30_000;

    // API Retry
    public static final int API_MAX_RETRIES = 3;
    public static final long API_RETRY_DELAY_MS = 500;

    // API Timeouts
    public static final int API_CONNECT_TIMEOUT = 10;
    public static final int API_READ_TIMEOUT = 15;
    public static final int API_WRITE_TIMEOUT = 15;
}
