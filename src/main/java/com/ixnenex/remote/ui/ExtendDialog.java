/*
 * Shows a dialog for extending the current room's time. It loads extension options from the
 * server, lists the time options, and asks the server whether a tapped duration fits. After a
 * confirmation alert, it sends a time-only extension request. The tab listener, the row binder and
 * the confirm path all share selectedTab and selectedIndex. onViewCreated sets up views and
 * listeners before loadOptions runs, so data arriving later only has to rebuild the adapter.
 */
package com.ixnenex.remote.ui;

import android.os.Bundle;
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

import com.google.android.material.tabs.TabLayout;
import com.ixnenex.remote.R;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.ExtendApi;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendDialog extends DialogFragment {

    private TabLayout tabLayout;
    private RecyclerView rvOptions;
    private Button btnConfirm;
    private TextView tvWarning;
    private ImageButton btnClose;

    /**
     * Both lists are filled from the getCombos response and are appended to, not replaced.
     * timeOptions backs the visible rows and the lookup in confirmExtension.
     */
    private List<JSONObject> timeOptions = new ArrayList<>();
    private List<JSONObject> comboOptions = new ArrayList<>();
    /**
     * Tab position read at bind time: 0 gives the minutes/price row layout, and any other value
     * gives the name/price/original-price layout.
     */
    private int selectedTab = 0;
    /**
     * -1 means no row is picked. Both showExtendConfirm and confirmExtension return early on it,
     * and a tab change resets it to -1.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app dialog theme and removes the frame title.
        setStyle(STYLE_NO_TITLE, R.style.RemoteDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Window features have to be requested before the dialog gets its content, so this
            // runs before the layout is inflated and handed over.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_extend, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.tab_layout);
        rvOptions = view.findViewById(R.id.rv_options);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        tvWarning = view.findViewById(R.id.tv_warning);
        btnClose = view.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(v -> dismiss());

        I18nManager i18n = I18nManager.getInstance();
        // Only one tab is added here, at position 0, so selectedTab starts in line with it.
        tabLayout.addTab(tabLayout.newTab().setText(i18n.t("extend.time")));

        rvOptions.setLayoutManager(new LinearLayoutManager(getContext()));

        // On a tab switch the selection is cleared before the list is rebuilt, so an index chosen
        // on one tab never points into another tab's rows.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                selectedIndex = -1;
                refreshList();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        btnConfirm.setText(i18n.t("confirm"));
        btnConfirm.setOnClickListener(v -> showExtendConfirm());

        // Runs last, so the layout manager and listeners are in place when the async response
        // calls refreshList.
        loadOptions();
    }

    private void loadOptions() {
        String roomId = TokenManager.getRoomId(getContext());
        ExtendApi.getCombos(getContext(), roomId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // The payload may arrive wrapped in "data" or at the top level; both shapes are
                // read the same way.
                if (data == null) data = response;

                // Load time options
                JSONArray times = data.optJSONArray("time_options");
                if (times != null) {
                    for (int i = 0; i < times.length(); i++) {
                        timeOptions.add(times.optJSONObject(i));
                    }
                }

                // Load combos
                JSONArray combos = data.optJSONArray("combos");
                if (combos != null) {
                    for (int i = 0; i < combos.length(); i++) {
                        comboOptions.add(combos.optJSONObject(i));
                    }
                }

                // Rebuilds the adapter so the newly appended options appear.
                refreshList();
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Installs a fresh adapter on each call instead of notifying the old one. Each row reads
     * selectedTab and selectedIndex when it is bound, so a rebind picks up the current selection.
     */
    private void refreshList() {
        List<JSONObject> items = timeOptions;
        rvOptions.setAdapter(new RecyclerView.Adapter<OptionViewHolder>() {
            @NonNull
            @Override
            public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
                return new OptionViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
                JSONObject item = items.get(position);
                String currency = TokenManager.getCurrency(holder.itemView.getContext());
                // KRW is shown as ₩, and any other code is shown as the code itself. For example,
                // price "5000" with USD gives "5000 USD". A missing price shows "0".
                String sym = "KRW".equals(currency) ? "₩" : currency;

                if (selectedTab == 0) {
                    int minutes = item.optInt("minutes");
                    String price = item.optString("price", "0");
                    // For example, minutes 30 gives "30 " followed by the translated word for
                    // minutes.
                    holder.text1.setText(minutes + " " + I18nManager.getInstance().t("minutes"));
                    holder.text2.setText(price + " " + sym);
                } else {
                    holder.text1.setText(item.optString("name"));
                    String price = item.optString("price", "0");
                    String original = item.optString("original_price", "");
                    String desc = price + " " + sym;
                    // The original price is appended only when present. For example, price 9000
                    // and original_price 12000 in KRW give "9000 ₩  (12000 ₩)".
                    if (!original.isEmpty()) {
                        desc += "  (" + original + " " + sym + ")";
                    }
                    holder.text2.setText(desc);
                }

                // The selected row gets a translucent tint (alpha 0x33), and every other row is
                // set transparent, so recycled views don't keep an old highlight.
                holder.itemView.setBackgroundColor(position == selectedIndex ? 0x33E94560 : 0x00000000);
                // The click stores the bound position, rebinds every row so only the new row is
                // tinted, then checks the tapped duration with the server.
                holder.itemView.setOnClickListener(v -> {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    checkHours(item);
                });
            }

            @Override
            public int getItemCount() { return items.size(); }
        });
    }

    private void checkHours(JSONObject item) {
        String roomId = TokenManager.getRoomId(getContext());
        // A row without "minutes" sends 0.
        int minutes = item.optInt("minutes", 0);
        ExtendApi.checkHours(getContext(), roomId, minutes, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject chkData = response.optJSONObject("data");
                if (chkData == null) chkData = response;
                // A missing "allowed" flag counts as allowed, which hides the warning.
                boolean allowed = chkData.optBoolean("allowed", true);
                if (!allowed) {
                    // Prefers max_minutes_possible, then max_minutes, then 0, and substitutes the
                    // value into the {minutes} placeholder. For example, 45 turns "{minutes}" into
                    // "45".
                    int maxMinutes = chkData.optInt("max_minutes_possible",
                        chkData.optInt("max_minutes", 0));
                    tvWarning.setVisibility(View.VISIBLE);
                    tvWarning.setText(I18nManager.getInstance().t("extend.max_warning")
                        .replace("{minutes}", String.valueOf(maxMinutes)));
                } else {
                    tvWarning.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {}
        });
    }

    private void showExtendConfirm() {
        // The confirm button does nothing until a row has been tapped.
        if (selectedIndex < 0) return;
        I18nManager i18n = I18nManager.getInstance();
        new AlertDialog.Builder(requireContext(), R.style.RemoteAlertDialogTheme)
            .setMessage(i18n.t("confirm_extend"))
            .setPositiveButton(i18n.t("confirm"), (d, w) -> confirmExtension())
            .setNegativeButton(i18n.t("cancel"), null)
            .show();
    }

    private void confirmExtension() {
        // Checked again so the lookup below never indexes with -1.
        if (selectedIndex < 0) return;
        // The selection is always resolved against timeOptions, with the type fixed to "time_only"
        // and an empty combo id.
        JSONObject selected = timeOptions.get(selectedIndex);
        String roomId = TokenManager.getRoomId(getContext());
        String type = "time_only";
        int minutes = selected.optInt("minutes", 0);
        String comboId = "";

        // Disabled while the request is in flight to block double submission. Both callbacks
        // re-enable it before the isAdded check.
        btnConfirm.setEnabled(false);
        ExtendApi.requestExtension(getContext(), roomId, type, minutes, comboId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnConfirm.setEnabled(true);
                if (!isAdded()) return;
                // If "success" is false or missing, the server's message is shown and the dialog
                // stays open for another try.
                if (response.optBoolean("success", false)) {
                    Toast.makeText(getContext(), I18nManager.getInstance().t("extend.requested"), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    Toast.makeText(getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                btnConfirm.setEnabled(true);
                if (!isAdded()) return;
                Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the two text views of the platform two-line list item and gives them fixed dark and
     * grey colors.
     */
    static class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView text1, text2;
        OptionViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(android.R.id.text1);
            text2 = itemView.findViewById(android.R.id.text2);
            text1.setTextColor(0xFF000000);
            text2.setTextColor(0xFF666666);
        }
    }
}
