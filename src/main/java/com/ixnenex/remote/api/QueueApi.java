/*
 * Wraps the song-queue endpoints. The list is fetched by GET. Add, remove, reorder, priority and
 * play-now each build a JSON body and send it with ApiClient.postAsync, which runs the callback on
 * the main thread.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import com.ixnenex.remote.model.Song;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueApi {

    private static final String TAG = "QueueApi";

    public static void getQueue(Context context, String roomId, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("queue/list?room_id=" + roomId, callback);
    }

    /**
     * Copies the song's fields into the body; priority is always sent as false.
     */
    public static void addSong(Context context, String roomId, Song song, boolean addOnly, int volume,
                               ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("video_id", song.videoId);
            body.put("title", song.title);
            // org.json's put drops the key when the value is null, so a song with no thumbnail or
            // channel name is sent without those fields.
            body.put("thumbnail", song.thumbnail);
            body.put("channel_name", song.channelName);
            body.put("duration", song.duration);
            body.put("duration_text", song.durationText);
            body.put("priority", false);
            // Inverted: addOnly true sends play_now false, and addOnly false asks for immediate
            // playback.
            body.put("play_now", !addOnly);
            body.put("volume", volume);
        } catch (Exception e) {
            Log.e(TAG, "Error building addSong request", e);
        }
        ApiClient.getInstance(context).postAsync("queue/add", body, callback);
    }

    public static void removeSong(Context context, String queueId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("queue_id", queueId);
        } catch (Exception e) {
            Log.e(TAG, "Error building removeSong request", e);
        }
        ApiClient.getInstance(context).postAsync("queue/remove", body, callback);
    }

    public static void reorder(Context context, String roomId, JSONArray order,
                               ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            // The array is nested in the body as given, without checking its entries.
            body.put("order", order);
        } catch (Exception e) {
            Log.e(TAG, "Error building reorder request", e);
        }
        ApiClient.getInstance(context).postAsync("queue/reorder", body, callback);
    }

    public static void priority(Context context, String roomId, String queueId,
                                ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("queue_id", queueId);
        } catch (Exception e) {
            Log.e(TAG, "Error building priority request", e);
        }
        ApiClient.getInstance(context).postAsync("queue/priority", body, callback);
    }

    public static void playNow(Context context, String queueId, int volume,
                               ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("queue_id", queueId);
            // The volume goes with play-now just as it does with addSong.
            body.put("volume", volume);
        } catch (Exception e) {
            Log.e(TAG, "Error building playNow request", e);
        }
        ApiClient.getInstance(context).postAsync("queue/play-now", body, callback);
    }
}
