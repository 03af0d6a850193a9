/*
 * Asks the user to confirm a staff call for one room and sends it when confirmed. newInstance
 * stores the room id in the fragment arguments, and onViewCreated reads it back and wires the
 * buttons. Confirming posts the room id with call type general to service/call-staff without
 * blocking. Either result shows a toast and closes the dialog.
 */
package com.ixnenex.remote.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.I18nManager;

import org.json.JSONObject;

public class CallStaffDialog extends DialogFragment {

    private static final String TAG = "CallStaffDialog";

    private TextView tvMessage;
    private Button btnConfirm;
    private Button btnCancel;
    private String roomId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and applies the app's dialog theme before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RemoteDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Must run before the layout is inflated, since the window rejects feature requests
            // once content exists.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_call_staff, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvMessage = view.findViewById(R.id.tv_message);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);

        // i18n
        I18nManager i18n = I18nManager.getInstance();
        tvMessage.setText(i18n.t("confirm_call_staff"));
        btnConfirm.setText(i18n.t("confirm"));
        btnConfirm.setOnClickListener(v -> callStaff());
        btnCancel.setText(i18n.t("cancel"));
        btnCancel.setOnClickListener(v -> dismiss());

        // A missing room_id becomes an empty string. requireArguments throws if the fragment was
        // created without arguments, so newInstance is the expected way in.
        roomId = requireArguments().getString("room_id", "");
    }

    private void callStaff() {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
            body.put("call_type", "general");
        } catch (Exception e) {
            Log.e(TAG, "Error building callStaff request", e);
        }

        ApiClient.getInstance(requireContext()).postAsync("service/call-staff", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Once the fragment is detached, requireActivity would throw, so late
                        // results are ignored.
                        if (!isAdded()) return;
                        // The toast and dismiss are sent to the UI thread explicitly rather than
                        // running on the callback's own thread.
                        requireActivity().runOnUiThread(() -> {
                            I18nManager i18n = I18nManager.getInstance();
                            Toast.makeText(requireContext(), i18n.t("staff_called"), Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                    }

                    @Override
                    public void onError(Exception error) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            // Shows the exception's own message text, and the dialog closes on
                            // failure as well as on success.
                            Toast.makeText(requireContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                    }
                });
    }

    /**
     * Arguments set here are kept by the fragment system and restored when the dialog is
     * recreated, so the room id survives a configuration change.
     */
    public static CallStaffDialog newInstance(String roomId) {
        CallStaffDialog dialog = new CallStaffDialog();
        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        dialog.setArguments(args);
        return dialog;
    }
}
