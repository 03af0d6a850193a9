/*
 * Sends food and service requests for a room: the menu for a tenant by GET, and orders and staff
 * calls as POSTed JSON bodies.
 */
package com.ixnenex.remote.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceApi {
    private static final String TAG = "ServiceApi";

    // Lấy Menu F&B
    public static void getMenu(Context context, String tenantId, ApiClient.ApiCallback callback) {
        // The tenant id is appended as given, without URL encoding.
        ApiClient.getInstance(context).getAsync("service/menu?tenant_id=" + tenantId, callback);
    }

    // Tạo Order gọi món
    public static void createOrder(Context context, String roomId, JSONArray items, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("items", items);
        } catch (Exception e) {
            // A failure here is only logged; the POST below is still sent with whatever fields
            // were added before it.
            Log.e(TAG, "Error building createOrder request", e);
        }
        ApiClient.getInstance(context).postAsync("service/order", body, callback);
    }

    // Gọi nhân viên
    public static void callStaff(Context context, String roomId, String type, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("call_type", type);
        } catch (Exception e) {
            // As in createOrder, the request is still posted after a logged failure.
            Log.e(TAG, "Error building callStaff request", e);
        }
        ApiClient.getInstance(context).postAsync("service/call-staff", body, callback);
    }
}
