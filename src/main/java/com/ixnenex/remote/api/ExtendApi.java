/*
 * Builds time-extension requests for a room: lists combos by GET, and posts check-hours and
 * extension requests. All of them go through ApiClient's async calls.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ExtendApi {

    private static final String TAG = "ExtendApi";

    public static void getCombos(Context context, String roomId, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("extend/combos?room_id=" + roomId, callback);
    }

    public static void checkHours(Context context, String roomId, int minutesRequested,
                                   ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("minutes_requested", minutesRequested);
        } catch (Exception e) {
            Log.e(TAG, "Error building checkHours request", e);
        }
        ApiClient.getInstance(context).postAsync("extend/check-hours", body, callback);
    }

    public static void requestExtension(Context context, String roomId, String extensionType,
                                         int minutes, String comboId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            // Any value other than exactly "combo", null included, is sent as "time_only".
            body.put("extension_type", "combo".equals(extensionType) ? "combo" : "time_only");
            body.put("minutes", minutes);
            // combo_id is left out of the body when it is null or empty.
            if (comboId != null && !comboId.isEmpty()) {
                body.put("combo_id", comboId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building requestExtension request", e);
        }
        ApiClient.getInstance(context).postAsync("extend/request", body, callback);
    }
}
