/*
 * Shows a drop-down with four sound-effect buttons that send the chosen effect for the stored
 * room. show builds a fresh popup under the given anchor and wires each button to sendEffect with
 * its effect name. sendEffect posts the room id and effect to player/effects without blocking and
 * starts a cooldown that disables all four buttons. The onCooldown flag and the handler are shared
 * by every button on this instance.
 */
package com.ixnenex.remote.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

public class EffectsPopup {

    private static final String TAG = "EffectsPopup";
    /**
     * Length of the lockout after any effect, counted from the moment it is sent, not from the
     * server's reply.
     */
    private static final long COOLDOWN_MS = 3000;

    private final Context context;
    private PopupWindow popupWindow;
    private Handler handler;
    /**
     * Also guards sendEffect, so taps that arrive before the buttons visibly disable are dropped.
     */
    private boolean onCooldown = false;

    public EffectsPopup(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Each call builds a new popup and replaces popupWindow, so dismiss closes only the most
     * recent one.
     */
    public void show(View anchor) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_effects, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setElevation(8);

        Button btnApplause = contentView.findViewById(R.id.btn_applause);
        Button btnWhistle = contentView.findViewById(R.id.btn_whistle);
        Button btnCheer = contentView.findViewById(R.id.btn_cheer);
        Button btnEncourage = contentView.findViewById(R.id.btn_encourage);

        btnApplause.setOnClickListener(v -> sendEffect("applause", contentView));
        btnWhistle.setOnClickListener(v -> sendEffect("whistle", contentView));
        btnCheer.setOnClickListener(v -> sendEffect("cheer", contentView));
        btnEncourage.setOnClickListener(v -> sendEffect("encourage", contentView));

        ImageButton btnClose = contentView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> dismiss());

        popupWindow.showAsDropDown(anchor, 0, 0);
    }

    private void sendEffect(String effect, View contentView) {
        if (onCooldown) return;

        // The room id comes from storage and is not passed in, so effects always target the stored
        // room.
        String roomId = TokenManager.getRoomId(context);
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("effect", effect);
        } catch (Exception e) {
            Log.e(TAG, "Error building effect request", e);
        }

        // Disable buttons during cooldown
        setAllButtonsEnabled(contentView, false);
        onCooldown = true;

        // The reply is only logged on failure; a success needs no UI change.
        ApiClient.getInstance(context).postAsync("player/effects", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Effect sent successfully
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "Error sending effect", error);
            }
        });

        // Re-enable after cooldown
        handler.postDelayed(() -> {
            onCooldown = false;
            setAllButtonsEnabled(contentView, true);
        }, COOLDOWN_MS);
    }

    /**
     * Looks the buttons up by id inside the given content view, so it acts on the popup that sent
     * the effect.
     */
    private void setAllButtonsEnabled(View contentView, boolean enabled) {
        contentView.findViewById(R.id.btn_applause).setEnabled(enabled);
        contentView.findViewById(R.id.btn_whistle).setEnabled(enabled);
        contentView.findViewById(R.id.btn_cheer).setEnabled(enabled);
        contentView.findViewById(R.id.btn_encourage).setEnabled(enabled);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
