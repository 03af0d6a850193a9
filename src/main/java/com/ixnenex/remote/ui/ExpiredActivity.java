/*
 * Blocks the app with a subscription-expired notice until the server reports the license active
 * again. onCreate builds the landscape layout in code and schedules the first check after
 * CHECK_INTERVAL. checkRunnable calls device/verify with the stored device UUID on a worker thread
 * and saves whatever license_status comes back. If the status is active, it stores the features
 * and moves to RoomJoinActivity; any other result schedules the next check. onDestroy cancels
 * whatever check is still pending.
 */
package com.ixnenex.remote.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

/**
 * Shown when license_status == "expired", e.g. after activation
 */
public class ExpiredActivity extends AppCompatActivity {
    private static final String TAG = "ExpiredActivity";
    /**
     * The 15 seconds shown in the on-screen text is written out separately, so changing this value
     * means changing that text too.
     */
    private static final long CHECK_INTERVAL = 15000;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Build expired UI programmatically (no XML layout needed)
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#F1F5F9"));
        // These padding values are in raw pixels, not density-independent units.
        layout.setPadding(80, 60, 80, 60);

        // Warning icon
        TextView icon = new TextView(this);
        icon.setText("⚠");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        icon.setGravity(android.view.Gravity.CENTER);
        layout.addView(icon);

        // Title
        TextView title = new TextView(this);
        title.setText("Subscription Expired");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTextColor(Color.parseColor("#DC2626"));
        title.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams titleParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = 20;
        layout.addView(title, titleParams);

        // Message
        TextView msg = new TextView(this);
        msg.setText("Your store subscription has expired.\nPlease contact your store admin to renew.");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msg.setTextColor(Color.parseColor("#64748B"));
        msg.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams msgParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = 16;
        layout.addView(msg, msgParams);

        // Waiting indicator
        TextView checking = new TextView(this);
        checking.setText("Auto-checking every 15 seconds...");
        checking.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        checking.setTextColor(Color.parseColor("#94A3B8"));
        checking.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams checkParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        checkParams.topMargin = 30;
        layout.addView(checking, checkParams);

        setContentView(layout);

        // Poll every 15 seconds for status recovery
        handler = new Handler(Looper.getMainLooper());
        // The first check waits a full interval instead of running at once.
        handler.postDelayed(checkRunnable, CHECK_INTERVAL);
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The blocking get runs on its own thread so the main looper stays free.
            new Thread(() -> {
                try {
                    // Uses the UUID that activation saved, not a newly computed one.
                    String uuid = TokenManager.getDeviceUuid(ExpiredActivity.this);
                    ApiClient client = ApiClient.getInstance(ExpiredActivity.this);
                    String endpoint = "device/verify?device_uuid=" + uuid;
                    JSONObject resp = client.get(endpoint);

                    JSONObject data = resp.optJSONObject("data");
                    // Accepts the fields either nested under data or set directly on the response.
                    if (data == null) data = resp;

                    // Anything other than active keeps the user here. For example, a missing
                    // status is stored as expired, and suspended is stored as suspended.
                    String status = data.optString("license_status", "expired");
                    // The status is saved on every check, even when it does not change the screen.
                    TokenManager.saveLicenseStatus(ExpiredActivity.this, status);

                    if ("active".equals(status)) {
                        // Save features
                        JSONObject features = data.optJSONObject("features");
                        if (features != null) {
                            TokenManager.saveFeatures(ExpiredActivity.this, features.toString());
                        }
                        runOnUiThread(() -> {
                            startActivity(new android.content.Intent(ExpiredActivity.this, RoomJoinActivity.class));
                            finish();
                        });
                        // Returning skips the reschedule below, so checking stops after the move.
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking license status", e);
                }
                // Continue polling
                handler.postDelayed(checkRunnable, CHECK_INTERVAL);
            }).start();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before onCreate reached the handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
}
