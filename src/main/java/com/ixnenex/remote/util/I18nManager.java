package com.ixnenex.remote.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Internationalization manager.
 * Supports ko/vi/en languages with t() lookup and runtime switching.
 */
public class I18nManager {

    private static final String TAG = "I18nManager";
    private static I18nManager instance;

    /**
     * Starts as ko with empty translations, so t() returns keys until loadLanguage runs.
     */
    private String currentLang = "ko";
    private JSONObject translations = new JSONObject();

    private I18nManager() {}

    /**
     * Created lazily; synchronized so concurrent first calls share one instance.
     */
    public static synchronized I18nManager getInstance() {
        if (instance == null) {
            instance = new I18nManager();
        }
        return instance;
    }

    /**
     * Load translation JSON from assets folder.
     * @param context Application context for asset access
     * @param langCode Language code (ko, vi, en)
     */
    public void loadLanguage(Context context, String langCode) {
        // Set before loading, so a failed load still changes currentLang, and switchLanguage with
        // the same code will not retry.
        this.currentLang = langCode;
        try {
            InputStream is = context.getAssets().open("lang/" + langCode + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            this.translations = new JSONObject(json);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load language: " + langCode, e);
            // On a missing or unparsable file, every t(key) returns the key itself and t(key,
            // default) returns the default.
            this.translations = new JSONObject();
        }
    }

    /**
     * Translate a key. Returns original key if not found.
     * @param key Translation key
     * @return Translated string or key itself
     */
    public String t(String key) {
        return translations.optString(key, key);
    }

    /**
     * Translate with fallback default.
     * @param key Translation key
     * @param defaultValue Default if not found
     * @return Translated string or default
     */
    public String t(String key, String defaultValue) {
        return translations.optString(key, defaultValue);
    }

    public String getCurrentLang() {
        return currentLang;
    }

    /**
     * Get display label for the current language.
     */
    public String getCurrentLangLabel() {
        // Unknown codes are shown as the raw code.
        switch (currentLang) {
            case "ko": return "한국어";
            case "vi": return "Tiếng Việt";
            case "en": return "English";
            default: return currentLang;
        }
    }

    /**
     * Switch language at runtime. Reloads translations.
     * @param context Application context
     * @param langCode New language code
     */
    public void switchLanguage(Context context, String langCode) {
        // Asking for the current code does nothing; call loadLanguage to force a reload.
        if (!langCode.equals(currentLang)) {
            loadLanguage(context, langCode);
        }
    }
}
