/*
 * Runs ApiClient against two servers: the shared one from the base class, which logs each request
 * in server.calls, and a MockWebServer per test whose address is passed in through the
 * remote.api.base_url system property. The async test records the callback's result and thread in
 * answer and polls it with waitFor. The other two tests call the blocking get and post, then read
 * back what reached the mock.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.TokenManager;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;

/** ApiClient's bearer token, its one refresh on a 401, its retries and its main-thread results. */
public class ApiClientTest extends StandInTest {

    /**
     * Slot 0 gets the JSONObject or Exception, and slot 1 whether the callback ran on the main
     * looper; slot 0 is reset to null before a second call so waitFor only sees the new answer.
     */
    private final Object[] answer = new Object[2];

    private final ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            answer[0] = response;
            answer[1] = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(Exception e) {
            answer[0] = e;
            answer[1] = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    @Test
    public void unauthorizedCallRefreshesTokenOnceAndRetriesOnMainThread() throws Exception {
        TokenManager.saveRefreshToken(app, "rt-first");

        ApiClient.getInstance(app).getAsync("config/tenant", callback);

        waitFor(() -> answer[0] != null);
        assertEquals(true, answer[1]);
        assertEquals("KRW", ((JSONObject) answer[0]).getJSONObject("data").getString("currency"));
        assertEquals(List.of("GET config/tenant", "POST auth/refresh", "GET config/tenant"), server.calls);
        assertTrue(TokenManager.getAccessToken(app).startsWith("at-"));

        // Second round with the same refresh token: the call now ends in onError and auth/refresh
        // still appears once, so a failed retry does not refresh again.
        TokenManager.clearAll(app);
        TokenManager.saveRefreshToken(app, "rt-first");
        server.calls.clear();
        answer[0] = null;
        ApiClient.getInstance(app).getAsync("config/tenant", callback);
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0] instanceof Exception);
        assertEquals(1, Collections.frequency(server.calls, "POST auth/refresh"));
    }

    @Test
    public void ioErrorsAreRetriedWithTheBearerToken() throws Exception {
        MockWebServer mock = new MockWebServer();
        // Two connections are dropped at once, then a body follows, so get only succeeds if
        // ApiClient retries the I/O failure twice.
        mock.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        mock.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        mock.enqueue(new MockResponse().setBody("{\"pong\":true}"));
        mock.start();
        System.setProperty("remote.api.base_url", mock.url("/api/").toString());
        TokenManager.saveAccessToken(app, "token-1");

        JSONObject pong = ApiClient.getInstance(app).get("ping");

        assertTrue(pong.getBoolean("pong"));
        assertEquals(3, mock.getRequestCount());
        // The two dropped attempts are taken first so the header check reads the third, answered
        // request.
        mock.takeRequest();
        mock.takeRequest();
        assertEquals("Bearer token-1", mock.takeRequest().getHeader("Authorization"));
        mock.shutdown();
    }

    @Test
    public void failedAnswersFreeTheirConnectionAndPostsAreNotResent() throws Exception {
        MockWebServer mock = new MockWebServer();
        // Answers are used in order: a 500 then pong for the GET, which is retried; then a 500 for
        // the POST, which is not retried; then the success for the second POST.
        mock.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":false}"));
        mock.enqueue(new MockResponse().setBody("{\"pong\":true}"));
        mock.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":false}"));
        mock.enqueue(new MockResponse().setBody("{\"success\":true}"));
        mock.start();
        System.setProperty("remote.api.base_url", mock.url("/api/").toString());
        ApiClient client = ApiClient.getInstance(app);

        assertTrue(client.get("ping").getBoolean("pong"));
        try {
            client.post("service/call-staff", new JSONObject());
            fail("a POST answered with 500 is an error");
        } catch (Exception e) {
            assertEquals("HTTP 500: Server Error", e.getMessage());
        }
        assertTrue(client.post("service/call-staff", new JSONObject()).getBoolean("success"));

        // Every answer, failed ones too, hands the one connection back for the next request.
        for (int i = 0; i < 4; i++) assertEquals(i, mock.takeRequest().getSequenceNumber());
        mock.shutdown();
    }
}
