/*
 * Fetches the tenant configuration from config/tenant through ApiClient.getAsync, so callbacks
 * arrive on the main thread. getTenantConfig hands back the raw reply. loadAndSaveConfig first
 * saves currency, features, allowed languages and bank accounts into TokenManager, then passes the
 * same reply on.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import com.ixnenex.remote.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigApi {

    private static final String TAG = "ConfigApi";

    /**
     * Returns the reply without saving anything.
     */
    public static void getTenantConfig(Context context, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("config/tenant", callback);
    }

    /**
     * Load config and cache currency/features/bank_accounts into TokenManager.
     */
    public static void loadAndSaveConfig(Context context, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("config/tenant", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.optJSONObject("data");
                    // Fields may be inside a "data" object or at the top level of the reply.
                    if (data == null) data = response;

                    // Currency
                    String currency = data.optString("currency", "KRW");
                    TokenManager.saveCurrency(context, currency);

                    // Features
                    JSONObject features = data.optJSONObject("features");
                    if (features != null) {
                        // The whole features object is saved as one JSON string. Allowed languages
                        // are also saved as a list, but only when the array is present and
                        // non-empty.
                        TokenManager.saveFeatures(context, features.toString());

                        // Allowed languages from features
                        JSONArray langArr = features.optJSONArray("allowed_languages");
                        if (langArr != null && langArr.length() > 0) {
                            List<String> languages = new ArrayList<>();
                            for (int i = 0; i < langArr.length(); i++) {
                                languages.add(langArr.optString(i));
                            }
                            TokenManager.saveAllowedLanguages(context, languages);
                        }
                    }

                    // Bank accounts from payment_settings
                    JSONObject paymentSettings = data.optJSONObject("payment_settings");
                    if (paymentSettings != null) {
                        JSONArray banks = paymentSettings.optJSONArray("bank_accounts");
                        if (banks != null) {
                            TokenManager.saveBankAccounts(context, banks.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing config response", e);
                }

                // Null when loadAndSaveConfig is called without a callback; the config is saved
                // anyway.
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error loading config", e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Saves the configuration without telling the caller when it has finished or failed.
     */
    public static void loadAndSaveConfig(Context context) {
        loadAndSaveConfig(context, null);
    }
}
