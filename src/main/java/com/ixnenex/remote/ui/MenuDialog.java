/*
 * Shows the tenant's menu in a dialog, lets the user set quantities, and sends an order for the
 * current room. loadMenu flattens the server's categories into one list with a header row before
 * each category's items. MenuAdapter displays that list and calls updateTotal back. The order
 * button builds entries for items with a positive quantity, asks for confirmation, then posts the
 * order. menuItems is the one piece of state shared between the loader, the adapter, the total and
 * the order builder.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.R;
import com.ixnenex.remote.adapter.MenuAdapter;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ServiceApi;
import com.ixnenex.remote.model.MenuItem;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuDialog extends DialogFragment {
    private static final String TAG = "MenuDialog";

    private RecyclerView rvMenu;
    private TextView tvTotal;
    private Button btnOrder;
    private ImageButton btnClose;
    private MenuAdapter adapter;
    /**
     * Passed to MenuAdapter at construction. loadMenu refills this same list object in place and
     * then notifies the adapter.
     */
    private List<MenuItem> menuItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.RemoteDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvMenu = view.findViewById(R.id.rv_menu);
        tvTotal = view.findViewById(R.id.tv_total);
        btnOrder = view.findViewById(R.id.btn_order);
        btnClose = view.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(v -> dismiss());

        Context ctx = getContext();
        // Without a context, setup stops here, leaving only the close button wired.
        if (ctx == null) return;

        I18nManager i18n = I18nManager.getInstance();
        btnOrder.setText(i18n.t("send_order"));

        // MenuAdapter receives updateTotal as its callback.
        adapter = new MenuAdapter(menuItems, this::updateTotal);
        rvMenu.setLayoutManager(new LinearLayoutManager(ctx));
        rvMenu.setHasFixedSize(false);
        rvMenu.setAdapter(adapter);

        btnOrder.setOnClickListener(v -> showSendOrderConfirm());

        loadMenu();
    }

    private void loadMenu() {
        Context ctx = getContext();
        if (ctx == null) return;

        String tenantId = TokenManager.getTenantId(ctx);
        ServiceApi.getMenu(ctx, tenantId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;

                // Cleared first so that a second load replaces rows instead of duplicating them.
                menuItems.clear();
                JSONObject data = response.optJSONObject("data");
                if (data == null) data = response;

                JSONArray categories = data.optJSONArray("categories");
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject cat = categories.optJSONObject(i);
                        if (cat == null) continue;

                        // Header rows carry an empty id and price -1, and their isHeader flag
                        // keeps them out of the total and the order.
                        MenuItem header = new MenuItem();
                        header.id = "";
                        header.name = cat.optString("name");
                        header.category = cat.optString("name");
                        header.price = -1;
                        header.isHeader = true;
                        menuItems.add(header);

                        JSONArray items = cat.optJSONArray("items");
                        // A category without an items array contributes only its header.
                        if (items == null) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject obj = items.optJSONObject(j);
                            if (obj == null) continue;

                            MenuItem item = new MenuItem();
                            item.id = obj.optString("id");
                            item.name = obj.optString("name");
                            item.price = obj.optInt("price", 0);
                            // Server fields mapping
                            String imgUrl = obj.optString("image_url", "");
                            // An empty image_url or the literal text "null" both become a null
                            // imageUrl.
                            item.imageUrl = imgUrl.isEmpty() || "null".equals(imgUrl) ? null : imgUrl;
                            // Items missing the "available" flag are treated as available.
                            item.available = obj.optBoolean("available", true);
                            item.category = cat.optString("name");
                            // Every item starts at quantity 0, so a fresh load shows a total of 0.
                            item.quantity = 0;
                            item.isHeader = false;
                            menuItems.add(item);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                // Recomputes the total after the list is replaced.
                updateTotal();
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sums price times quantity over non-header rows with a positive quantity. For example, 2 ×
     * 3500 plus 1 × 12000 gives 19000, shown with grouping separators for the default locale, such
     * as "19,000 ₩" for KRW.
     */
    private void updateTotal() {
        Context ctx = getContext();
        if (ctx == null) return;

        int total = 0;
        for (MenuItem item : menuItems) {
            if (!item.isHeader && item.quantity > 0) {
                total += item.price * item.quantity;
            }
        }
        String curr = TokenManager.getCurrency(ctx);
        String sym = "KRW".equals(curr) ? "₩" : curr;
        tvTotal.setText(I18nManager.getInstance().t("total") + ": " +
            String.format("%,d", total) + " " + sym);
    }

    private void showSendOrderConfirm() {
        Context ctx = getContext();
        if (ctx == null) return;

        JSONArray items = buildOrderItems();
        // With nothing ordered, a toast is shown and no confirmation appears.
        if (items.length() == 0) {
            Toast.makeText(ctx, I18nManager.getInstance().t("error.no_items"), Toast.LENGTH_SHORT).show();
            return;
        }

        I18nManager i18n = I18nManager.getInstance();
        // The array built above is the one sent when the user confirms.
        new AlertDialog.Builder(ctx, R.style.RemoteAlertDialogTheme)
                .setMessage(i18n.t("confirm_send_order"))
                .setPositiveButton(i18n.t("confirm"), (d, w) -> doSendOrder(items))
                .setNegativeButton(i18n.t("cancel"), null)
                .show();
    }

    /**
     * Produces one {menu_item_id, quantity} entry per non-header row with a positive quantity, in
     * list order. An entry that fails to build is logged and left out.
     */
    private JSONArray buildOrderItems() {
        JSONArray items = new JSONArray();
        for (MenuItem item : menuItems) {
            if (!item.isHeader && item.quantity > 0) {
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("menu_item_id", item.id);
                    entry.put("quantity", item.quantity);
                    items.put(entry);
                } catch (Exception e) {
                    Log.e(TAG, "Error building order item", e);
                }
            }
        }
        return items;
    }

    private void doSendOrder(JSONArray items) {
        Context ctx = getContext();
        if (ctx == null) return;

        String roomId = TokenManager.getRoomId(ctx);
        // Without a room id, no request is made, and the connection error is shown instead.
        if (roomId == null || roomId.isEmpty()) {
            Toast.makeText(ctx, I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled during the request to prevent duplicate orders. Both callbacks re-enable it
        // before the isAdded check.
        btnOrder.setEnabled(false);

        ServiceApi.createOrder(ctx, roomId, items, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnOrder.setEnabled(true);
                if (!isAdded()) return;
                Context ctx = getContext();
                if (ctx == null) return;

                if (response.optBoolean("success", false)) {
                    Toast.makeText(ctx, I18nManager.getInstance().t("order.sent"), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    String msg = response.optString("message", "");
                    // Server messages containing "Quantity for" or "must be" are replaced by the
                    // translated quantity error, and any other message is shown as sent.
                    if (msg.contains("Quantity for") || msg.contains("must be")) {
                        msg = I18nManager.getInstance().t("error.order_quantity");
                    }
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                btnOrder.setEnabled(true);
                if (!isAdded()) return;
                Context ctx = getContext();
                if (ctx == null) return;

                // Exception messages use the same phrase mapping, and a null or empty message
                // falls back to the connection error.
                String msg = e != null ? e.getMessage() : "";
                if (msg != null && (msg.contains("Quantity for") || msg.contains("must be"))) {
                    msg = I18nManager.getInstance().t("error.order_quantity");
                } else if (msg == null || msg.isEmpty()) {
                    msg = I18nManager.getInstance().t("error.connection");
                }
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
