/*
 * Builds relative request paths for song search, search history, random songs and suggestions, and
 * passes each to ApiClient's shared instance for an asynchronous GET whose result or failure
 * reaches the caller's ApiCallback.
 */
package com.ixnenex.remote.api;

import android.content.Context;

import com.ixnenex.remote.util.Constants;

import java.net.URLEncoder;

public class SearchApi {

    // Search songs
    public static void search(Context context, String query, int page, ApiClient.ApiCallback callback) {
        try {
            // Form encoding keeps characters such as & and = in the query from splitting
            // parameters; a null query throws here and is reported through onError, so no request
            // is sent.
            String encoded = URLEncoder.encode(query, "UTF-8");
            // For example, "rock & roll" and page 2 give
            // "search/songs?q=rock+%26+roll&page=2&limit=" followed by the per-page constant.
            String path = "search/songs?q=" + encoded + "&page=" + page + "&limit=" + Constants.SEARCH_RESULTS_PER_PAGE;
            ApiClient.getInstance(context).getAsync(path, callback);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    // Get search history
    public static void getHistory(Context context, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("search/history", callback);
    }

    // Browse random songs
    public static void getRandomSongs(Context context, int limit, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("songs/random?limit=" + limit, callback);
    }

    // Search suggestions
    public static void getSuggestions(Context context, String query, ApiClient.ApiCallback callback) {
        try {
            String encodedQ = URLEncoder.encode(query, "UTF-8");
            String path = "search/suggest?q=" + encodedQ;
            ApiClient.getInstance(context).getAsync(path, callback);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
