/*
 * Sends the app's JSON API calls through one shared OkHttp client. Each request goes to
 * getBaseUrl() plus an endpoint, carries a Bearer header from TokenManager when a token is saved,
 * and has its reply parsed into a JSONObject. The blocking get and post handle their own retries:
 * one token refresh and resend on a 401, and backoff retries on I/O errors, all counted by one
 * retryCount. getAsync and postAsync run those blocking calls on new threads, schedule extra
 * retries for certain network errors on retryHandler, and deliver results on the main thread
 * through mainHandler. A refresh writes the new tokens to TokenManager, and the next attempt reads
 * them from there.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixnenex.remote.util.Constants;
import com.ixnenex.remote.util.TokenManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    private static final String TAG = "ApiClient";
    private static final String BASE_URL = "https://api.example/api/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built by the first getInstance call; later calls ignore their context until clearInstance
     * resets this.
     */
    private static ApiClient instance;
    private final OkHttpClient client;
    private final Context context;
    private final Handler mainHandler;
    private final Handler retryHandler;
    private boolean isRefreshingToken = false;

    private ApiClient(Context ctx) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        // A null ctx leaves this null, which turns off the disk cache and makes every get and post
        // throw IllegalStateException.
        this.context = ctx != null ? ctx.getApplicationContext() : null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Also on the main looper: a delayed retry waits here without tying up a thread, then
        // starts a new thread of its own.
        this.retryHandler = new Handler(Looper.getMainLooper());

        // Create HTTP cache directory
        File cacheDir = null;
        if (this.context != null) {
            cacheDir = new File(context.getCacheDir(), "http_cache");
            cacheDir.mkdirs();
        }
        // 10 * 1024 * 1024 is 10,485,760 bytes of disk space for cached responses.
        Cache cache = cacheDir != null ? new Cache(cacheDir, 10 * 1024 * 1024) : null; // 10MB cache

        // Optimized OkHttpClient with timeouts, connection pooling, and retry
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(Constants.API_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(Constants.API_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(Constants.API_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
            .retryOnConnectionFailure(true);

        if (cache != null) {
            builder.cache(cache);
        }

        this.client = builder.build();
    }

    /**
     * Synchronized so two threads calling at once cannot each build a client.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * BASE_URL unless the system property remote.api.base_url points the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("remote.api.base_url", BASE_URL);
    }

    // ─── TOKEN REFRESH ─────────────────────────────────────────────────

    /**
     * Refresh access token using refresh token
     * Uses a background thread to avoid NetworkOnMainThreadException
     */
    private void refreshTokenAsync(RefreshCallback callback) {
        String refreshToken = TokenManager.getRefreshToken(context);
        if (refreshToken == null || refreshToken.isEmpty()) {
            callback.onFailure();
            return;
        }

        new Thread(() -> {
            try {
                RequestBody body = RequestBody.create(JSON,
                    new JSONObject().put("refresh_token", refreshToken).toString());
                Request request = new Request.Builder()
                    .url(getBaseUrl() + "auth/refresh")
                    .post(body)
                    .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseBody = response.body() != null ? response.body().string() : "{}";
                    JSONObject json = new JSONObject(responseBody);
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) data = json;

                    String newAccessToken = data.optString("access_token", "");
                    String newRefreshToken = data.optString("refresh_token", refreshToken);
                    if (!newAccessToken.isEmpty()) {
                        TokenManager.saveAccessToken(context, newAccessToken);
                        TokenManager.saveRefreshToken(context, newRefreshToken);
                        Log.i(TAG, "Token refreshed successfully");
                        mainHandler.post(callback::onSuccess);
                        return;
                    }
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to refresh token", e);
            }
            mainHandler.post(callback::onFailure);
        }).start();
    }

    /**
     * Single refresh check - no retry storm
     */
    private void refreshTokenSync() {
        // Blocks on the caller's thread; getWithRetry and postWithRetry call it from their
        // background threads. Without a refresh token it does nothing, and the resend goes out
        // with the same access token.
        String refreshToken = TokenManager.getRefreshToken(context);
        if (refreshToken == null || refreshToken.isEmpty()) {
            return;
        }

        try {
            RequestBody body = RequestBody.create(JSON,
                new JSONObject().put("refresh_token", refreshToken).toString());
            Request request = new Request.Builder()
                .url(getBaseUrl() + "auth/refresh")
                .post(body)
                .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String responseBody = response.body() != null ? response.body().string() : "{}";
                JSONObject json = new JSONObject(responseBody);
                JSONObject data = json.optJSONObject("data");
                // The tokens may sit inside a "data" object or at the top level of the reply; both
                // shapes are read.
                if (data == null) data = json;

                String newAccessToken = data.optString("access_token", "");
                // If the server returns no new refresh token, the current one is saved again.
                String newRefreshToken = data.optString("refresh_token", refreshToken);
                // An empty access token saves nothing. All failures here are only logged, so the
                // caller's resend uses the old token, and a second 401 ends as an error.
                if (!newAccessToken.isEmpty()) {
                    TokenManager.saveAccessToken(context, newAccessToken);
                    TokenManager.saveRefreshToken(context, newRefreshToken);
                    Log.i(TAG, "Token refreshed successfully (sync)");
                }
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to refresh token (sync)", e);
        }
    }

    /**
     * Handle 401 Unauthorized - prevent retry storm with flag
     */
    private void handleUnauthorizedAsync(Runnable onRefreshed) {
        String refreshToken = TokenManager.getRefreshToken(context);
        if (refreshToken == null || refreshToken.isEmpty()) {
            // No refresh token - don't spam logs
            return;
        }

        // Prevent multiple simultaneous refresh requests
        synchronized (this) {
            if (isRefreshingToken) {
                return;
            }
            isRefreshingToken = true;
        }

        // Run refresh in background
        refreshTokenAsync(new RefreshCallback() {
            @Override
            public void onSuccess() {
                synchronized (ApiClient.this) {
                    isRefreshingToken = false;
                }
                onRefreshed.run();
            }

            @Override
            public void onFailure() {
                synchronized (ApiClient.this) {
                    isRefreshingToken = false;
                }
                Log.e(TAG, "Token refresh failed");
            }
        });
    }

    private interface RefreshCallback {
        void onSuccess();
        void onFailure();
    }

    // ─── GET ────────────────────────────────────────────────────────────

    /**
     * GET request with 401 auto-refresh and retry
     */
    public JSONObject get(String endpoint) throws Exception {
        return getWithRetry(endpoint, 0);
    }

    /**
     * One retryCount covers both kinds of retry: a 401 is refreshed only at count 0, and I/O
     * errors are retried while the count is below 2. For example, a 401 at 0 refreshes and moves
     * to 1, and a timeout then waits twice the base delay and moves to 2. Another failure at 2 is
     * thrown.
     */
    private JSONObject getWithRetry(String endpoint, int retryCount) throws Exception {
        if (context == null) {
            throw new IllegalStateException("ApiClient context is null");
        }

        // Read again on every attempt, so the attempt after a refresh sends the new token.
        String token = TokenManager.getAccessToken(context);
        Request.Builder builder = new Request.Builder()
            .url(getBaseUrl() + endpoint)
            .get();

        if (token != null && !token.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        try {
            Response response = client.newCall(builder.build()).execute();
            int code = response.code();

            // Handle 401 - refresh and retry once
            if (code == 401 && retryCount < 1) {
                response.close();
                refreshTokenSync();
                return getWithRetry(endpoint, retryCount + 1);
            }

            if (!response.isSuccessful()) {
                response.close();
                // This is thrown inside the try, so the catch below retries it like a network
                // error. A 500 at count 0 is resent after the backoff, and a second 401 at count 1
                // gets one more attempt without a refresh.
                throw new IOException("HTTP " + code + ": " + response.message());
            }

            String body = response.body() != null ? response.body().string() : "{}";
            return new JSONObject(body);
        } catch (IOException e) {
            // Retry on I/O error with exponential backoff
            if (retryCount < 2) {
                Log.w(TAG, "Network error, retrying (" + (retryCount + 1) + "): " + e.getMessage());
                // The wait doubles with each count: 1× API_RETRY_DELAY_MS at count 0 and 2× at
                // count 1. Thread.sleep blocks the calling thread, so the blocking get and post
                // belong on background threads.
                long delay = (1 << retryCount) * Constants.API_RETRY_DELAY_MS; // 500ms, 1000ms
                Thread.sleep(delay);
                return getWithRetry(endpoint, retryCount + 1);
            }
            throw e;
        }
    }

    // ─── POST ───────────────────────────────────────────────────────────

    public JSONObject post(String endpoint, JSONObject jsonBody) throws Exception {
        return postWithRetry(endpoint, jsonBody, 0);
    }

    /**
     * Works the same way as getWithRetry, using the same JSONObject on every attempt. The one
     * difference is that non-2xx replies are thrown as a plain Exception, which the catch below
     * does not see.
     */
    private JSONObject postWithRetry(String endpoint, JSONObject jsonBody, int retryCount) throws Exception {
        if (context == null) {
            throw new IllegalStateException("ApiClient context is null");
        }

        String token = TokenManager.getAccessToken(context);
        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        Request.Builder builder = new Request.Builder()
            .url(getBaseUrl() + endpoint)
            .post(body);

        if (token != null && !token.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        try {
            Response response = client.newCall(builder.build()).execute();
            int code = response.code();

            // Handle 401 - refresh and retry once
            if (code == 401 && retryCount < 1) {
                response.close();
                // The same jsonBody is sent again under the refreshed token.
                refreshTokenSync();
                return postWithRetry(endpoint, jsonBody, retryCount + 1);
            }

            if (!response.isSuccessful()) {
                response.close();
                // Not an IOException: the server may have carried the POST out, so it is not sent
                // again.
                throw new Exception("HTTP " + code + ": " + response.message());
            }

            String responseBody = response.body() != null ? response.body().string() : "{}";
            return new JSONObject(responseBody);
        } catch (IOException e) {
            // Retry on I/O error with exponential backoff
            if (retryCount < 2) {
                Log.w(TAG, "Network error, retrying (" + (retryCount + 1) + "): " + e.getMessage());
                long delay = (1 << retryCount) * Constants.API_RETRY_DELAY_MS;
                Thread.sleep(delay);
                return postWithRetry(endpoint, jsonBody, retryCount + 1);
            }
            throw e;
        }
    }

    // ─── ASYNC HELPERS ─────────────────────────────────────────────────

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(Exception e);
    }

    /**
     * Async GET with retry support
     */
    public void getAsync(String endpoint, ApiCallback callback) {
        getAsyncWithRetry(endpoint, callback, 0);
    }

    /**
     * Retries stack on those inside getWithRetry. From 0, getWithRetry tries at counts 0, 1 and 2.
     * If the last error matches isNetworkError, this schedules count 1, which tries at 1 and 2,
     * then count 2, which tries once. That makes up to six requests before onError.
     */
    private void getAsyncWithRetry(String endpoint, ApiCallback callback, int retryCount) {
        new Thread(() -> {
            try {
                JSONObject result = getWithRetry(endpoint, retryCount);
                // result is effectively final here, so the lambda can hand it to the main thread.
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                if (retryCount < 2 && isNetworkError(e)) {
                    Log.w(TAG, "Async network error, scheduling retry");
                    long delay = (1 << retryCount) * Constants.API_RETRY_DELAY_MS;
                    // The delay waits on the main looper rather than this thread; when it runs,
                    // the retry starts a new thread.
                    retryHandler.postDelayed(() -> getAsyncWithRetry(endpoint, callback, retryCount + 1), delay);
                } else {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        }).start();
    }

    /**
     * Async POST with retry support
     */
    public void postAsync(String endpoint, JSONObject body, ApiCallback callback) {
        postAsyncWithRetry(endpoint, body, callback, 0);
    }

    /**
     * Follows the same path as getAsyncWithRetry. Non-2xx POST replies are a plain Exception, not
     * an IOException, so isNetworkError rejects them and they go straight to onError.
     */
    private void postAsyncWithRetry(String endpoint, JSONObject body, ApiCallback callback, int retryCount) {
        new Thread(() -> {
            try {
                JSONObject result = postWithRetry(endpoint, body, retryCount);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                if (retryCount < 2 && isNetworkError(e)) {
                    Log.w(TAG, "Async network error, scheduling retry");
                    long delay = (1 << retryCount) * Constants.API_RETRY_DELAY_MS;
                    retryHandler.postDelayed(() -> postAsyncWithRetry(endpoint, body, callback, retryCount + 1), delay);
                } else {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        }).start();
    }

    /**
     * Check if exception is a retryable network error
     */
    private boolean isNetworkError(Exception e) {
        // Decides by the message text only. An IOException whose message is "HTTP 500: ..." from
        // getWithRetry matches none of these phrases, so it is not rescheduled.
        if (e instanceof IOException) {
            String message = e.getMessage();
            return message != null && (message.contains("Unable to resolve host") ||
                                      message.contains("Connection refused") ||
                                      message.contains("timeout") ||
                                      message.contains("No network"));
        }
        return false;
    }

    // ─── INSTANCE RESET ─────────────────────────────────────────────────

    /**
     * Clear singleton instance
     */
    public static synchronized void clearInstance() {
        // The next getInstance builds a new client with whatever context it receives; references
        // to the old instance keep working with their old client.
        instance = null;
    }
}
