/*
 * Joins and leaves rooms and reads room status. Join and leave POST JSON bodies through
 * ApiClient.postAsync; status is fetched with getAsync.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class RoomApi {

    private static final String TAG = "RoomApi";

    /**
     * The room code and language are sent together; a null language leaves that key out of the
     * body.
     */
    public static void joinRoom(Context context, String roomCode, String language, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_code", roomCode);
            body.put("language", language);
        } catch (Exception e) {
            Log.e(TAG, "Error building joinRoom request", e);
        }
        ApiClient.getInstance(context).postAsync("room/join", body, callback);
    }

    public static void leaveRoom(Context context, String roomId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
        } catch (Exception e) {
            Log.e(TAG, "Error building leaveRoom request", e);
        }
        // Goes through postAsync, so an I/O failure resends the leave request, up to ApiClient's
        // retry limit.
        ApiClient.getInstance(context).postAsync("room/leave", body, callback);
    }

    public static void getRoomStatus(Context context, String roomId, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("room/status?room_id=" + roomId, callback);
    }
}
