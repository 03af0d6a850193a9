/*
 * Fetches the bill and bank details and sends payment requests for a session through ApiClient's
 * async GET and POST.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class PaymentApi {

    private static final String TAG = "PaymentApi";

    public static void getBill(Context context, String sessionId, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("payment/bill?session_id=" + sessionId, callback);
    }

    /**
     * Sent with postAsync, so an I/O failure makes ApiClient send this request again, up to its
     * retry limit.
     */
    public static void requestPayment(Context context, String sessionId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("session_id", sessionId);
        } catch (Exception e) {
            Log.e(TAG, "Error building requestPayment request", e);
        }
        ApiClient.getInstance(context).postAsync("payment/request", body, callback);
    }

    public static void getBankInfo(Context context, ApiClient.ApiCallback callback) {
        ApiClient.getInstance(context).getAsync("payment/bank-info", callback);
    }
}
