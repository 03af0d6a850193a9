/*
 * Room-join entry screen that sends a typed, scanned or remembered room code to the server's
 * "room/join" endpoint, saves the returned room and session data through TokenManager, and opens
 * MainActivity. onCreate first sends users with an expired license to ExpiredActivity, then wires
 * the views. The language buttons are shown from the stored allowed-language list, once from cache
 * and again after a config fetch. QR scan results arrive in onActivityResult and go through the
 * same joinRoom path as manual entry.
 */
package com.ixnenex.remote.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.remote.MainActivity;
import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ConfigApi;
import com.ixnenex.remote.util.Constants;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.QRScanner;
import com.ixnenex.remote.util.TokenManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Room code entry screen.
 * Room code is up to 3 digits.
 */
public class RoomJoinActivity extends AppCompatActivity {
    private static final String TAG = "RoomJoinActivity";

    private EditText etRoomCode;
    private Button btnJoin, btnRejoinLast;
    private Button btnLangKo, btnLangVi, btnLangEn;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check expired license
        String licenseStatus = TokenManager.getLicenseStatus(this);
        // The early return matters because setContentView has not run, so every view field is
        // still null and the code below would fail.
        if ("expired".equals(licenseStatus)) {
            startActivity(new Intent(this, ExpiredActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_room_join);

        etRoomCode    = findViewById(R.id.et_room_code);
        btnJoin       = findViewById(R.id.btn_join);
        btnRejoinLast = findViewById(R.id.btn_rejoin_last);
        btnLangKo     = findViewById(R.id.btn_lang_ko);
        btnLangVi     = findViewById(R.id.btn_lang_vi);
        btnLangEn     = findViewById(R.id.btn_lang_en);
        tvStatus      = findViewById(R.id.tv_status);

        // Room code: numeric only, at most 3 digits
        etRoomCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The input type only picks a numeric keyboard, while the length filter caps the text at
        // Constants.ROOM_CODE_LENGTH characters. InputFilters also apply to setText, so scanned or
        // remembered codes longer than the limit are cut short.
        etRoomCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.ROOM_CODE_LENGTH)});

        // Request focus + show keyboard
        etRoomCode.requestFocus();
        // The 200 ms delay gives the window time to take focus, since showSoftInput can be ignored
        // for a view that is not yet focused in a shown window.
        etRoomCode.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etRoomCode, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        btnJoin.setOnClickListener(v -> joinRoom());
        findViewById(R.id.btn_scan).setOnClickListener(v -> QRScanner.startScan(this));

        // Rejoin last room
        String lastRoomCode = TokenManager.getLastRoomCode(this);
        // The rejoin button appears only for a non-empty saved code. Its click fills the field and
        // calls joinRoom, so it gets the same validation and request as manual entry.
        if (lastRoomCode != null && !lastRoomCode.isEmpty()) {
            btnRejoinLast.setVisibility(View.VISIBLE);
            btnRejoinLast.setText(I18nManager.getInstance().t("rejoin_room") + " " + lastRoomCode);
            btnRejoinLast.setOnClickListener(v -> {
                etRoomCode.setText(lastRoomCode);
                joinRoom();
            });
        } else {
            btnRejoinLast.setVisibility(View.GONE);
        }

        // --- Language switcher ---
        setupLanguageButtons();
        updateUITexts();

        // Fetch config from server to get fresh allowed languages
        loadConfigAndApplyLanguages();
    }

    /**
     * Set up language button click listeners.
     */
    private void setupLanguageButtons() {
        btnLangKo.setOnClickListener(v -> selectLanguage("ko"));
        btnLangVi.setOnClickListener(v -> selectLanguage("vi"));
        btnLangEn.setOnClickListener(v -> selectLanguage("en"));

        // Highlight current language
        highlightCurrentLang();
        // This applies the cached allowed list right away, so the buttons are correct before
        // loadConfigAndApplyLanguages applies it again after the server reply.
        applyAllowedLanguages();
    }

    /**
     * Fetch config from server and apply allowed languages.
     */
    private void loadConfigAndApplyLanguages() {
        String token = TokenManager.getAccessToken(this);
        // Without an access token no config is fetched, and only the cached list is applied.
        if (token == null) {
            applyAllowedLanguages();
            return;
        }
        ConfigApi.loadAndSaveConfig(this,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Both branches read the stored list rather than the response. The hop to
                        // the UI thread keeps the visibility changes there whichever thread runs
                        // the callback.
                        runOnUiThread(() -> applyAllowedLanguages());
                    }

                    @Override
                    public void onError(Exception e) {
                        // Apply from cached data
                        runOnUiThread(() -> applyAllowedLanguages());
                    }
                });
    }

    /**
     * Show/hide language buttons based on allowed languages from config.
     */
    private void applyAllowedLanguages() {
        List<String> allowed = TokenManager.getAllowedLanguages(this);

        // A language absent from the list hides its button, so an empty list hides all three.
        btnLangKo.setVisibility(allowed.contains("ko") ? View.VISIBLE : View.GONE);
        btnLangVi.setVisibility(allowed.contains("vi") ? View.VISIBLE : View.GONE);
        btnLangEn.setVisibility(allowed.contains("en") ? View.VISIBLE : View.GONE);
    }

    private void selectLanguage(String code) {
        TokenManager.saveLanguageCode(this, code);
        I18nManager.getInstance().loadLanguage(this, code);
        highlightCurrentLang();
        updateUITexts();
    }

    private void highlightCurrentLang() {
        String current = I18nManager.getInstance().getCurrentLang();
        // The active language is fully opaque and the others are dimmed to half opacity.
        btnLangKo.setAlpha("ko".equals(current) ? 1.0f : 0.5f);
        btnLangVi.setAlpha("vi".equals(current) ? 1.0f : 0.5f);
        btnLangEn.setAlpha("en".equals(current) ? 1.0f : 0.5f);
    }

    private void updateUITexts() {
        I18nManager i18n = I18nManager.getInstance();
        btnJoin.setText(i18n.t("join_room"));
        etRoomCode.setHint(i18n.t("room_code_hint"));
    }

    private void joinRoom() {
        // After trimming, a whitespace-only entry counts as empty and gets a field error, with no
        // request sent.
        String code = etRoomCode.getText().toString().trim();
        if (code.isEmpty()) {
            etRoomCode.setError(I18nManager.getInstance().t("error.enter_room_code"));
            return;
        }

        // Disabling the button and field until a callback arrives blocks a second submission while
        // one is pending.
        setLoading(true);

        JSONObject body = new JSONObject();
        try {
            body.put("room_code", code);
            body.put("language", I18nManager.getInstance().getCurrentLang());
        } catch (Exception e) {
            // If building the body fails, the error is only logged and the request still goes out
            // with whatever fields were set.
            Log.e(TAG, "Error building join room request", e);
        }

        ApiClient.getInstance(this).postAsync("room/join", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    // Room fields are read from a nested "data" object when present, otherwise
                    // from the top level of the response.
                    if (data == null) data = response;

                    String roomId     = data.optString("room_id");
                    String roomName   = data.optString("room_name");
                    // The session id prefers "room_session_id", then "session_id", then
                    // optString's empty string. For example, {"session_id":"s1"} yields "s1".
                    String sessionId  = data.optString("room_session_id", data.optString("session_id"));
                    // A missing value becomes 0, which is what MainActivity receives.
                    long remainingSec = data.optLong("remaining_seconds", 0);

                    TokenManager.saveRoomId(RoomJoinActivity.this, roomId);
                    TokenManager.saveRoomCode(RoomJoinActivity.this, code);
                    TokenManager.saveRoomName(RoomJoinActivity.this, roomName);
                    TokenManager.saveLastRoomCode(RoomJoinActivity.this, code); // For rejoin-last button
                    TokenManager.saveSessionId(RoomJoinActivity.this, sessionId);

                    // Save session mode and features
                    String sessionMode = data.optString("session_mode", "standalone");
                    TokenManager.saveSessionMode(RoomJoinActivity.this, sessionMode);

                    JSONObject joinFeatures = data.optJSONObject("features");
                    // When "features" is absent, no saveFeatures call is made.
                    if (joinFeatures != null) {
                        TokenManager.saveFeatures(RoomJoinActivity.this, joinFeatures.toString());
                    }

                    // Pass remaining seconds to MainActivity
                    Intent intent = new Intent(RoomJoinActivity.this, MainActivity.class);
                    intent.putExtra("remaining_seconds", remainingSec);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish();
                } else {
                    // The server's "message" is shown when present, otherwise the localized
                    // join-failed text.
                    String error = response.optString("message", I18nManager.getInstance().t("error.join_failed"));
                    tvStatus.setText(error);
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                // Re-enabling the input lets the user retry after a transport failure, which
                // always shows the generic connection message.
                setLoading(false);
                tvStatus.setText(I18nManager.getInstance().t("error.connection"));
                tvStatus.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setLoading(boolean loading) {
        btnJoin.setEnabled(!loading);
        etRoomCode.setEnabled(!loading);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is no requestCode or resultCode check: any returned intent with a non-empty
        // "SCAN_RESULT" extra is handled, and null data, such as from a cancelled scan, is
        // ignored.
        if (data == null) return;
        String contents = data.getStringExtra("SCAN_RESULT");
        if (contents != null && !contents.isEmpty()) {
            // A null or empty parse result shows the invalid-QR message. Otherwise the code is
            // placed in the field and submitted through joinRoom.
            String scannedCode = QRScanner.parseResult(contents);
            if (scannedCode != null && !scannedCode.isEmpty()) {
                etRoomCode.setText(scannedCode);
                joinRoom();
            } else {
                tvStatus.setText(I18nManager.getInstance().t("error.invalid_qr"));
                tvStatus.setVisibility(View.VISIBLE);
            }
        }
    }
}
