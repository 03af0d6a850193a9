/*
 * Stores access and refresh tokens in an encrypted preferences file when the platform allows it,
 * and in a plain private file of the same name otherwise. getPrefs picks the store on every call.
 * It asks getSecurePrefs first, which lazily builds and caches the encrypted instance, and uses
 * the cached plain instance only when that returns null. Both caches are static, so all callers in
 * the process share them.
 */
package com.ixnenex.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Manages encrypted storage of sensitive tokens (access token, refresh token).
 * Uses AES-256-GCM via Android Security library's EncryptedSharedPreferences.
 */
public class SecureTokenManager {

    private static final String TAG = "SecureTokenManager";
    private static final String PREFS_NAME = "karaoke_secure_prefs";

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    private static SharedPreferences securePrefs = null;
    private static SharedPreferences fallbackPrefs = null;

    /**
     * Get or create the EncryptedSharedPreferences instance.
     */
    private static SharedPreferences getSecurePrefs(Context context) {
        // Once creation succeeds the instance is reused; while it stays null, each call tries to
        // build it again.
        if (securePrefs == null) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                securePrefs = EncryptedSharedPreferences.create(
                        context,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                Log.i(TAG, "Using encrypted SharedPreferences");
            } catch (GeneralSecurityException | IOException e) {
                // If EncryptedSharedPreferences fails, fall back to regular SharedPreferences
                Log.w(TAG, "Failed to create encrypted SharedPreferences, using fallback", e);
                // Leaving the field null makes getPrefs switch to the plain file and lets the next
                // call retry encryption.
                securePrefs = null;
            }
        }
        return securePrefs;
    }

    /**
     * Get SharedPreferences - encrypted if available, otherwise regular.
     */
    private static SharedPreferences getPrefs(Context context) {
        // Because the encrypted store is tried first on every call, the plain fallback is returned
        // only while creating the encrypted store keeps failing.
        SharedPreferences encrypted = getSecurePrefs(context);
        if (encrypted != null) {
            return encrypted;
        }
        // Fallback to regular SharedPreferences
        if (fallbackPrefs == null) {
            // Uses the same file name as the encrypted store, so entries written here and
            // encrypted entries live in one file.
            fallbackPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return fallbackPrefs;
    }

    // --- Access Token ---

    public static void saveAccessToken(Context context, String token) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getAccessToken sees the new token.
        getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    public static String getAccessToken(Context context) {
        // Returns null when no token has been saved, or after clearTokens.
        return getPrefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    // --- Refresh Token ---

    public static void saveRefreshToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_REFRESH_TOKEN, token).apply();
    }

    public static String getRefreshToken(Context context) {
        return getPrefs(context).getString(KEY_REFRESH_TOKEN, null);
    }

    // --- Clear ---

    /**
     * Clear all stored tokens, plain copies saved while the encrypted store failed included.
     */
    public static void clearTokens(Context context) {
        getPrefs(context).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .apply();
        // Reopens the file by name without encryption, so entries stored under the plain key names
        // are removed even when getPrefs returned the encrypted store above.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .apply();
    }
}
