/*
 * Shows a dialog with the current session's bill, the stored bank accounts for transfers, and a
 * button to ask staff for payment. onViewCreated binds the views, applies translated labels, then
 * starts loadBill and loadConfigAndShowBankInfo side by side. loadBill turns each amount into a
 * labelled line with thousands grouping and a currency symbol. Bank accounts come from
 * TokenManager storage. When that list is empty, the config is fetched first and storage is read
 * again. A payment request needs a confirmation step, and it closes the dialog only when the
 * server reports success.
 */
package com.ixnenex.remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ConfigApi;
import com.ixnenex.remote.api.PaymentApi;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import org.json.JSONObject;

public class BillDialog extends DialogFragment {

    private static final String TAG = "BillDialog";

    private TextView tvBillTitle;
    private TextView tvRoomFee;
    private TextView tvExtensionFee;
    private TextView tvFoodFee;
    private TextView tvTotal;
    private TextView tvPaid;
    private TextView tvRemaining;
    private TextView tvBankInfo;
    private Button btnRequestPayment;
    private ImageButton btnClose;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and applies the app's dialog theme; setStyle takes effect only when
        // called before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RemoteDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // requestFeature must run before any content is added to the window, so it is called
            // here before inflating.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_bill, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvBillTitle = view.findViewById(R.id.tv_bill_title);
        tvRoomFee = view.findViewById(R.id.tv_room_fee);
        tvExtensionFee = view.findViewById(R.id.tv_extension_fee);
        tvFoodFee = view.findViewById(R.id.tv_food_fee);
        tvTotal = view.findViewById(R.id.tv_total);
        tvPaid = view.findViewById(R.id.tv_paid);
        tvRemaining = view.findViewById(R.id.tv_remaining);
        tvBankInfo = view.findViewById(R.id.tv_bank_info);
        btnRequestPayment = view.findViewById(R.id.btn_request_payment);
        btnClose = view.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(v -> dismiss());

        // i18n
        I18nManager i18n = I18nManager.getInstance();
        // The title is set only when the layout supplies that view.
        if (tvBillTitle != null) tvBillTitle.setText(i18n.t("bill_summary"));
        btnRequestPayment.setText(i18n.t("request_payment"));

        btnRequestPayment.setOnClickListener(v -> showRequestPaymentConfirm());

        // The bill and the bank info load independently, so either can appear without the other.
        loadBill();
        loadConfigAndShowBankInfo();
    }

    private void loadBill() {
        Context ctx = getContext();
        String sessionId = TokenManager.getSessionId(ctx);
        PaymentApi.getBill(ctx, sessionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                I18nManager i18n = I18nManager.getInstance();
                JSONObject data = response.optJSONObject("data");
                // Accepts the amounts either nested under data or set directly on the response.
                if (data == null) data = response;
                // Any missing amount shows as 0 instead of failing the whole bill.
                int roomFee = data.optInt("room_time_amount", 0);
                int extensionFee = data.optInt("extension_amount", 0);
                int foodFee = data.optInt("food_amount", 0);
                int total = data.optInt("total_amount", 0);
                int paid = data.optInt("paid_amount", 0);
                int remaining = data.optInt("remaining_amount", 0);
                String curr = TokenManager.getCurrency(getContext());
                String sym = formatCurrencySymbol(curr);
                // With a room fee of 150000 and currency KRW, %,d groups the digits per the
                // default locale, giving for example 150,000 followed by a space and the won sign.
                tvRoomFee.setText(i18n.t("bill.room_fee") + ": " + String.format("%,d", roomFee) + " " + sym);
                tvExtensionFee.setText(i18n.t("bill.extension_fee") + ": " + String.format("%,d", extensionFee) + " " + sym);
                tvFoodFee.setText(i18n.t("bill.food_fee") + ": " + String.format("%,d", foodFee) + " " + sym);
                tvTotal.setText(i18n.t("bill.total") + ": " + String.format("%,d", total) + " " + sym);
                tvPaid.setText(i18n.t("bill.paid") + ": " + String.format("%,d", paid) + " " + sym);
                tvRemaining.setText(i18n.t("bill.remaining") + ": " + String.format("%,d", remaining) + " " + sym);

            }

            @Override
            public void onError(Exception error) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only KRW is mapped to a symbol, so USD stays USD. A null currency falls back to the text
     * KRW, not the symbol.
     */
    private String formatCurrencySymbol(String curr) {
        if ("KRW".equals(curr)) return "₩";
        return curr != null ? curr : "KRW";
    }

    private void loadConfigAndShowBankInfo() {
        if (tvBankInfo == null) return;
        String accountsJson = TokenManager.getBankAccounts(getContext());
        try {
            // Text that does not parse as a JSON array falls into the catch and hides the bank
            // view.
            org.json.JSONArray arr = new org.json.JSONArray(accountsJson);
            if (arr.length() == 0) {
                ConfigApi.loadAndSaveConfig(getContext(), new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Re-reads storage instead of using the response, so the accounts shown
                        // are whatever the config load left stored; an empty list still hides the
                        // view.
                        showBankInfoFromStorage();
                    }

                    @Override
                    public void onError(Exception error) {
                        tvBankInfo.setVisibility(View.GONE);
                    }
                });
            } else {
                showBankInfoFromStorage();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading bank info", e);
            tvBankInfo.setVisibility(View.GONE);
        }
    }

    private void showBankInfoFromStorage() {
        if (tvBankInfo == null) return;
        try {
            String accountsJson = TokenManager.getBankAccounts(getContext());
            org.json.JSONArray arr = new org.json.JSONArray(accountsJson);
            // An empty list hides the view instead of showing a blank box.
            if (arr.length() == 0) {
                tvBankInfo.setVisibility(View.GONE);
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (a == null) continue;
                String bank = a.optString("bank_name", "");
                String num = a.optString("account_number", "");
                String holder = a.optString("account_holder", "");
                // Accounts are separated by a blank line. Two accounts render as bank: number,
                // newline, holder, then a blank line and the same for the second.
                if (i > 0) sb.append("\n\n");
                sb.append(bank).append(": ").append(num).append("\n").append(holder);
            }
            tvBankInfo.setText(sb.toString());
            tvBankInfo.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing bank info", e);
            tvBankInfo.setVisibility(View.GONE);
        }
    }

    private void showRequestPaymentConfirm() {
        I18nManager i18n = I18nManager.getInstance();
        new AlertDialog.Builder(requireContext(), R.style.RemoteAlertDialogTheme)
                .setMessage(i18n.t("confirm_request_payment"))
                .setPositiveButton(i18n.t("confirm"), (d, w) -> requestPayment())
                .setNegativeButton(i18n.t("cancel"), null)
                .show();
    }

    private void requestPayment() {
        String sessionId = TokenManager.getSessionId(getContext());
        // Disabling the button blocks a second request while this one is in flight. Both callbacks
        // re-enable it before the isAdded check.
        btnRequestPayment.setEnabled(false);
        PaymentApi.requestPayment(getContext(), sessionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnRequestPayment.setEnabled(true);
                if (!isAdded()) return;
                if (response.optBoolean("success", false)) {
                    Toast.makeText(getContext(), I18nManager.getInstance().t("payment.requested"), Toast.LENGTH_SHORT).show();
                    // The dialog closes only on success; a failure leaves it open so the user can
                    // try again.
                    dismiss();
                } else {
                    // Shows the server's message, which optString turns into an empty string when
                    // the field is absent.
                    String msg = response.optString("message");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                btnRequestPayment.setEnabled(true);
                if (!isAdded()) return;
                Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
