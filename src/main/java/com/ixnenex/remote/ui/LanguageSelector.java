/*
 * Lets the user switch the app language from a single-choice dialog of three languages. A choice
 * other than the current one is saved, loaded into I18nManager and reported to the server for the
 * room. The activity is then recreated so its screens reload their text.
 */
package com.ixnenex.remote.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

public class LanguageSelector {
    private static final String TAG = "LanguageSelector";

    /**
     * Parallel arrays: the code at index i belongs to the label at index i, and this order is the
     * order shown in the dialog.
     */
    private static final String[] LANG_CODES = {"ko", "vi", "en"};
    private static final String[] LANG_LABELS = {"한국어", "Tiếng Việt", "English"};

    public static void show(Context context, String roomId, View anchor) {
        String currentLang = I18nManager.getInstance().getCurrentLang();

        // If the current language isn't in the list, the first entry is pre-checked.
        int checkedItem = 0;
        for (int i = 0; i < LANG_CODES.length; i++) {
            if (LANG_CODES[i].equals(currentLang)) {
                checkedItem = i;
                break;
            }
        }

        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(I18nManager.getInstance().t("select_language"))
                .setSingleChoiceItems(LANG_LABELS, checkedItem, (dialog, which) -> {
                    String selectedLang = LANG_CODES[which];
                    // Picking the language already in use only closes the dialog.
                    if (!selectedLang.equals(currentLang)) {
                        changeLanguage(context, roomId, selectedLang);
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * The choice is saved and loaded before recreate, so the rebuilt activity reads the new
     * strings.
     */
    private static void changeLanguage(Context context, String roomId, String langCode) {
        TokenManager.saveLanguageCode(context, langCode);
        I18nManager.getInstance().loadLanguage(context, langCode);

        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("language", langCode);
        } catch (Exception e) {
            Log.e(TAG, "Error building language change request", e);
        }

        // The server call is not awaited: recreate runs right away, and a failure is only logged.
        ApiClient.getInstance(context).postAsync("language/change", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {}

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error changing language", e);
            }
        });

        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }
}
