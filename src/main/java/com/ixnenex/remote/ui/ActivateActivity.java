/*
 * Registers the device as a remote and waits for an admin to activate it, then routes it onward.
 * onCreate skips everything and opens RoomJoinActivity when an access token is already stored.
 * Otherwise requestActivationCode posts the device details on a worker thread and shows the
 * returned code, then startPolling runs pollRunnable. pollRunnable queries device/verify every
 * POLL_INTERVAL until the server reports activation. It then stores the tokens, tenant, license
 * status and features through TokenManager and opens ExpiredActivity or RoomJoinActivity. The
 * polling flag and the shared handler tie the loop to this activity's lifetime.
 */
package com.ixnenex.remote.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.DeviceUtil;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

public class ActivateActivity extends AppCompatActivity {

    private static final String TAG = "ActivateActivity";
    /**
     * Delay before the first activation check and between later ones; a failed code request
     * retries after its own literal 5000 ms instead.
     */
    private static final long POLL_INTERVAL = 5000; // 5 seconds

    private TextView tvActivationCode;
    private TextView tvInstructions;
    private ProgressBar progressBar;
    private Handler handler;
    private String deviceUuid;
    /**
     * Set true by startPolling and cleared on successful activation or in onDestroy. pollRunnable
     * reads it both before starting a check and before scheduling the next one.
     */
    private boolean polling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        tvActivationCode = findViewById(R.id.tv_activation_code);
        tvInstructions = findViewById(R.id.tv_instructions);
        progressBar = findViewById(R.id.progress_loading);
        handler = new Handler();

        // If already has token, go directly to room join
        String token = TokenManager.getAccessToken(this);
        // An empty stored token counts as no token, so activation runs again.
        if (token != null && !token.isEmpty()) {
            goToRoomJoin();
            return;
        }

        // The same UUID is sent with the activation request, appended to every verify query, and
        // saved with the tokens once activated.
        deviceUuid = DeviceUtil.getDeviceUUID(this);
        requestActivationCode();
    }

    private void requestActivationCode() {
        // An answer that comes after onDestroy neither retries nor starts polling.
        if (isDestroyed()) return;
        progressBar.setVisibility(View.VISIBLE);
        tvActivationCode.setVisibility(View.GONE);

        // The blocking post runs off the main thread, and every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("device_uuid", deviceUuid);
                body.put("device_type", "remote");
                body.put("device_model", DeviceUtil.getModel());
                body.put("os_version", DeviceUtil.getOsVersion());

                ApiClient client = ApiClient.getInstance(this);
                JSONObject response = client.post("device/activate", body);

                boolean success = response.optBoolean("success", false);
                if (success && response.has("data")) {
                    JSONObject data = response.getJSONObject("data");
                    // getString throws when activation_code is absent, so that case lands in the
                    // catch below and retries like a connection error.
                    String code = data.getString("activation_code");

                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        tvActivationCode.setVisibility(View.VISIBLE);
                        tvActivationCode.setText(code);
                        tvInstructions.setText("Enter this code in admin panel to activate");
                        startPolling();
                    });
                } else {
                    String errMsg = response.optString("message", "Server error");
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        tvInstructions.setText(errMsg + ". Retrying...");
                        // The retry repeats the whole request through the handler, so the
                        // removeCallbacksAndMessages call in onDestroy cancels a retry that is
                        // still pending.
                        handler.postDelayed(this::requestActivationCode, 5000);
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    tvInstructions.setText("Connection error. Retrying...");
                    handler.postDelayed(this::requestActivationCode, 5000);
                });
            }
        }).start();
    }

    private void startPolling() {
        if (isDestroyed()) return;
        polling = true;
        // The first verify call happens one full POLL_INTERVAL after the code is shown, not
        // immediately.
        handler.postDelayed(pollRunnable, POLL_INTERVAL);
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when polling was cleared exits here without a network
            // call.
            if (!polling) return;

            new Thread(() -> {
                try {
                    ApiClient client = ApiClient.getInstance(ActivateActivity.this);
                    String endpoint = "device/verify?device_uuid=" + deviceUuid;
                    JSONObject response = client.get(endpoint);

                    boolean success = response.optBoolean("success", false);
                    JSONObject data = response.optJSONObject("data");
                    // Both shapes are accepted: fields nested under data, or set directly on the
                    // response object.
                    if (data == null) data = response; // flat response

                    boolean activated = data.optBoolean("activated", false);
                    if (success && activated) {
                        // Absent fields are saved as empty strings rather than skipped.
                        String accessToken = data.optString("access_token", "");
                        String refreshToken = data.optString("refresh_token", "");
                        String tenantId = data.optString("tenant_id", "");

                        TokenManager.saveAccessToken(ActivateActivity.this, accessToken);
                        TokenManager.saveRefreshToken(ActivateActivity.this, refreshToken);
                        TokenManager.saveDeviceUuid(ActivateActivity.this, deviceUuid);
                        TokenManager.saveTenantId(ActivateActivity.this, tenantId);

                        // Save license status from server
                        String licenseStatus = data.optString("license_status", "expired");
                        TokenManager.saveLicenseStatus(ActivateActivity.this, licenseStatus);

                        // Save features from response
                        JSONObject features = data.optJSONObject("features");
                        if (features != null) {
                            TokenManager.saveFeatures(ActivateActivity.this, features.toString());
                        }

                        runOnUiThread(() -> {
                            polling = false;
                            if ("expired".equals(licenseStatus)) {
                                // Go directly to ExpiredActivity
                                startActivity(new Intent(ActivateActivity.this, ExpiredActivity.class));
                                finish();
                            } else {
                                goToRoomJoin();
                            }
                        });
                        // Returning here skips the reschedule below, so polling ends after one
                        // successful verify.
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error verifying activation", e);
                }
                // Not activated yet, continue polling
                if (polling) {
                    handler.postDelayed(pollRunnable, POLL_INTERVAL);
                }
            }).start();
        }
    };

    private void goToRoomJoin() {
        startActivity(new Intent(this, RoomJoinActivity.class));
        // finish removes this screen, so pressing back does not return to activation.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        polling = false;
        // Drops pending retries and poll posts. A check already running on its thread still
        // completes, but it finds polling false and does not reschedule.
        handler.removeCallbacksAndMessages(null);
    }
}
