/*
 * Persists the remote's session and app state. Device, tenant, room, session, language, search
 * history, license, features, currency, allowed languages, bank accounts and session mode are kept
 * as plain strings in one private preferences file, while access and refresh tokens are passed
 * through to SecureTokenManager. Every getter reads with a fallback default, so callers get null,
 * a value from Constants or an empty JSON string instead of an error when nothing is stored. List
 * values are kept as JSON array strings and parsed on each read. clearRoomData drops only room and
 * session keys; clearAll empties the plain file and then the token store.
 */
package com.ixnenex.remote.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token and app state manager using SharedPreferences.
 *
 * Sensitive data (access token, refresh token) uses EncryptedSharedPreferences
 * via SecureTokenManager. Non-sensitive data uses regular SharedPreferences.
 */
public class TokenManager {

    /**
     * Has the same value as Constants.PREFS_NAME.
     */
    private static final String PREFS_NAME = "karaoke_remote_prefs";

    // Preference keys for non-sensitive data
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_TENANT_ID = "tenant_id";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_ROOM_CODE = "room_code";
    private static final String KEY_ROOM_NAME = "room_name";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_LAST_ROOM_CODE = "last_room_code";
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_LICENSE_STATUS = "license_status";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_ALLOWED_LANGUAGES = "allowed_languages";
    private static final String KEY_BANK_ACCOUNTS = "bank_accounts";
    private static final String KEY_SESSION_MODE = "session_mode";

    /**
     * Looks the file up by name on every call; the platform caches the instance per name, so
     * repeated calls are cheap.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ═══════════════════════════════════════════
    // Access Token (delegated to SecureTokenManager)
    // ═══════════════════════════════════════════

    /**
     * Save the access token using encrypted storage.
     */
    public static void saveAccessToken(Context context, String token) {
        // Tokens are never written to this class's plain file, so clearRoomData leaves them
        // untouched.
        SecureTokenManager.saveAccessToken(context, token);
    }

    /**
     * Get the stored access token from encrypted storage.
     */
    public static String getAccessToken(Context context) {
        // Returns null when no access token is stored.
        return SecureTokenManager.getAccessToken(context);
    }

    // ═══════════════════════════════════════════
    // Refresh Token (delegated to SecureTokenManager)
    // ═══════════════════════════════════════════

    /**
     * Save the refresh token using encrypted storage.
     */
    public static void saveRefreshToken(Context context, String token) {
        SecureTokenManager.saveRefreshToken(context, token);
    }

    /**
     * Get the stored refresh token from encrypted storage.
     */
    public static String getRefreshToken(Context context) {
        return SecureTokenManager.getRefreshToken(context);
    }

    // ═══════════════════════════════════════════
    // Device UUID
    // ═══════════════════════════════════════════

    public static void saveDeviceUuid(Context context, String uuid) {
        getPrefs(context).edit().putString(KEY_DEVICE_UUID, uuid).apply();
    }

    public static String getDeviceUuid(Context context) {
        // Returns null until a UUID has been saved; this class never generates one.
        return getPrefs(context).getString(KEY_DEVICE_UUID, null);
    }

    // ═══════════════════════════════════════════
    // Tenant ID
    // ═══════════════════════════════════════════

    public static void saveTenantId(Context context, String tenantId) {
        getPrefs(context).edit().putString(KEY_TENANT_ID, tenantId).apply();
    }

    public static String getTenantId(Context context) {
        return getPrefs(context).getString(KEY_TENANT_ID, null);
    }

    // ═══════════════════════════════════════════
    // Room
    // ═══════════════════════════════════════════

    public static void saveRoomId(Context context, String roomId) {
        getPrefs(context).edit().putString(KEY_ROOM_ID, roomId).apply();
    }

    public static String getRoomId(Context context) {
        return getPrefs(context).getString(KEY_ROOM_ID, null);
    }

    public static void saveRoomCode(Context context, String roomCode) {
        getPrefs(context).edit().putString(KEY_ROOM_CODE, roomCode).apply();
    }

    public static String getRoomCode(Context context) {
        return getPrefs(context).getString(KEY_ROOM_CODE, null);
    }

    public static void saveRoomName(Context context, String roomName) {
        getPrefs(context).edit().putString(KEY_ROOM_NAME, roomName).apply();
    }

    public static String getRoomName(Context context) {
        return getPrefs(context).getString(KEY_ROOM_NAME, null);
    }

    // ═══════════════════════════════════════════
    // Session ID
    // ═══════════════════════════════════════════

    public static void saveSessionId(Context context, String sessionId) {
        getPrefs(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public static String getSessionId(Context context) {
        return getPrefs(context).getString(KEY_SESSION_ID, null);
    }

    // ═══════════════════════════════════════════
    // Last Room Code
    // ═══════════════════════════════════════════

    public static void saveLastRoomCode(Context context, String roomCode) {
        getPrefs(context).edit().putString(KEY_LAST_ROOM_CODE, roomCode).apply();
    }

    public static String getLastRoomCode(Context context) {
        // clearRoomData does not remove this key, so the value survives leaving a room and is lost
        // only on clearAll.
        return getPrefs(context).getString(KEY_LAST_ROOM_CODE, null);
    }

    // ═══════════════════════════════════════════
    // Language Code
    // ═══════════════════════════════════════════

    public static void saveLanguageCode(Context context, String langCode) {
        getPrefs(context).edit().putString(KEY_LANGUAGE_CODE, langCode).apply();
    }

    public static String getLanguageCode(Context context) {
        // Falls back to Constants.DEFAULT_LANGUAGE ("ko") when no language has been saved,
        // including after clearAll.
        return getPrefs(context).getString(KEY_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE);
    }

    // ═══════════════════════════════════════════
    // Search History
    // ═══════════════════════════════════════════

    public static void addSearchHistory(Context context, String keyword) {
        // Works on a fresh list read from storage, so the stored history changes only through the
        // write at the end.
        List<String> history = getSearchHistory(context);
        // Removing any earlier copy first keeps entries unique, so a repeated keyword moves to the
        // front instead of appearing twice: with [a, b, c], adding b gives [b, a, c].
        history.remove(keyword);
        history.add(0, keyword);
        // Trims from the end, where the oldest entries are; with ten stored and a new keyword the
        // list reaches eleven and the last entry is dropped.
        while (history.size() > Constants.MAX_SEARCH_HISTORY) {
            history.remove(history.size() - 1);
        }
        JSONArray arr = new JSONArray();
        for (String item : history) {
            arr.put(item);
        }
        getPrefs(context).edit().putString(KEY_SEARCH_HISTORY, arr.toString()).apply();
    }

    public static List<String> getSearchHistory(Context context) {
        List<String> result = new ArrayList<>();
        // A missing key reads as "[]", which gives an empty list.
        String json = getPrefs(context).getString(KEY_SEARCH_HISTORY, "[]");
        // If the stored text is not a JSON array, the method returns an empty list; if a later
        // element fails to read, the entries read before it are kept.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                result.add(arr.getString(i));
            }
        } catch (JSONException e) {
            // Empty or corrupt - return empty list
        }
        return result;
    }

    // ═══════════════════════════════════════════
    // License / Features
    // ═══════════════════════════════════════════

    public static void saveLicenseStatus(Context context, String status) {
        getPrefs(context).edit().putString(KEY_LICENSE_STATUS, status).apply();
    }

    public static String getLicenseStatus(Context context) {
        // Returns "unknown" when no status has been saved.
        return getPrefs(context).getString(KEY_LICENSE_STATUS, "unknown");
    }

    public static void saveFeatures(Context context, String featuresJson) {
        getPrefs(context).edit().putString(KEY_FEATURES, featuresJson).apply();
    }

    public static String getFeatures(Context context) {
        // Defaults to an empty JSON object, so hasFeature reports false for every key until
        // features are saved.
        return getPrefs(context).getString(KEY_FEATURES, "{}");
    }

    /**
     * Check if a specific feature is enabled.
     */
    public static boolean hasFeature(Context context, String key) {
        try {
            // Parses the stored JSON on every call; a missing key or stored text that does not
            // parse as an object gives false.
            JSONObject f = new JSONObject(getFeatures(context));
            return f.optBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    // ═══════════════════════════════════════════
    // Currency
    // ═══════════════════════════════════════════

    public static void saveCurrency(Context context, String currency) {
        getPrefs(context).edit().putString(KEY_CURRENCY, currency).apply();
    }

    public static String getCurrency(Context context) {
        return getPrefs(context).getString(KEY_CURRENCY, Constants.DEFAULT_CURRENCY);
    }

    /**
     * Format currency amount with thousands separators and currency symbol
     */
    public static String formatCurrency(Context context, int amount) {
        // Only KRW gets a symbol; any other code is used as the suffix itself, so 1500 with USD
        // gives "1,500 USD".
        String curr = getCurrency(context);
        String sym;
        if ("KRW".equals(curr)) {
            sym = "₩";
        } else {
            sym = curr;
        }
        // %,d groups digits with the default locale's separator, so 12000 in KRW becomes "12,000
        // ₩" in a locale whose separator is a comma.
        return String.format("%,d %s", amount, sym);
    }

    // ═══════════════════════════════════════════
    // Allowed Languages
    // ═══════════════════════════════════════════

    public static void saveAllowedLanguages(Context context, List<String> codes) {
        // Stored in the given order as a JSON array string.
        JSONArray arr = new JSONArray();
        for (String c : codes) arr.put(c);
        getPrefs(context).edit().putString(KEY_ALLOWED_LANGUAGES, arr.toString()).apply();
    }

    public static List<String> getAllowedLanguages(Context context) {
        List<String> result = new ArrayList<>();
        String json = getPrefs(context).getString(KEY_ALLOWED_LANGUAGES, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) result.add(arr.getString(i));
        } catch (JSONException e) {}
        // An empty or unreadable value falls back to ko, vi and en, so saving an empty list still
        // yields three languages; this fallback list is fixed-size and rejects add or remove.
        if (result.isEmpty()) result = Arrays.asList("ko", "vi", "en");
        return result;
    }

    // ═══════════════════════════════════════════
    // Bank Accounts
    // ═══════════════════════════════════════════

    public static void saveBankAccounts(Context context, String accountsJson) {
        getPrefs(context).edit().putString(KEY_BANK_ACCOUNTS, accountsJson).apply();
    }

    public static String getBankAccounts(Context context) {
        // Stored and returned as raw JSON text without parsing; the default is an empty array
        // string.
        return getPrefs(context).getString(KEY_BANK_ACCOUNTS, "[]");
    }

    // ═══════════════════════════════════════════
    // Session Mode (standalone/session)
    // ═══════════════════════════════════════════

    public static void saveSessionMode(Context context, String mode) {
        getPrefs(context).edit().putString(KEY_SESSION_MODE, mode).apply();
    }

    public static String getSessionMode(Context context) {
        // Defaults to standalone, which is also what this returns after clearRoomData removes the
        // key.
        return getPrefs(context).getString(KEY_SESSION_MODE, Constants.SESSION_MODE_STANDALONE);
    }

    // ═══════════════════════════════════════════
    // Clear room/session data
    // ═══════════════════════════════════════════

    public static void clearRoomData(Context context) {
        // Keeps the device UUID, tenant, last room code, language, history, license, features,
        // currency, allowed languages, bank accounts and tokens.
        getPrefs(context).edit()
                .remove(KEY_ROOM_ID)
                .remove(KEY_ROOM_CODE)
                .remove(KEY_ROOM_NAME)
                .remove(KEY_SESSION_ID)
                .remove(KEY_SESSION_MODE)
                .apply();
    }

    /**
     * Clear all stored data (device, tokens, etc.)
     */
    public static void clearAll(Context context) {
        // Empties the whole plain file, so every getter above returns its default afterwards.
        getPrefs(context).edit().clear().apply();
        // Tokens live in SecureTokenManager's own store, so removing them needs this separate
        // call.
        SecureTokenManager.clearTokens(context);
    }
}
