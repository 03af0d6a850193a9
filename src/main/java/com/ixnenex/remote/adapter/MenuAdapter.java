/*
 * Renders a flat list of MenuItem objects in which entries flagged isHeader become plain category
 * rows and all other entries become orderable rows with image, name, price and a quantity stepper.
 * The minus and plus buttons change the quantity field of the MenuItem in the caller's list
 * directly, then fire OnQuantityChangedListener so the caller can recompute from that same list.
 * Images load through Glide only for http or https URLs, and each recycled item row has its Glide
 * request cleared.
 */
package com.ixnenex.remote.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnenex.remote.R;
import com.ixnenex.remote.model.MenuItem;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MenuAdapter";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Held by reference, not copied: quantity edits land in the caller's MenuItem objects.
     */
    private final List<MenuItem> items;
    private final OnQuantityChangedListener listener;

    /**
     * Takes no arguments, so the receiver must re-read quantities from the list it passed in.
     */
    public interface OnQuantityChangedListener {
        void onChanged();
    }

    public MenuAdapter(List<MenuItem> items, OnQuantityChangedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = this.items.get(position);
        return item.isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Headers reuse the platform one-line layout, whose TextView has the id
            // android.R.id.text1 used by HeaderViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MenuItem item = this.items.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).tvCategory.setText(item.name);
            ((HeaderViewHolder) holder).tvCategory.setTextColor(0xFFE94560);
            return;
        }
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder vh = (ItemViewHolder) holder;
            vh.tvName.setText(item.name);
            // Only the code "KRW" is swapped for a symbol; any other currency string is shown as
            // stored, after the amount. With an English default locale, a price of 15000 prints as
            // "15,000 ₩".
            String currency = TokenManager.getCurrency(vh.itemView.getContext());
            if ("KRW".equals(currency)) {
                currency = "₩";
            }
            vh.tvPrice.setText(String.format("%,d %s", item.price, currency));
            vh.tvQuantity.setText(String.valueOf(item.quantity));
            try {
                Context context = vh.ivImage.getContext();
                if (item.imageUrl != null && !item.imageUrl.isEmpty() && (item.imageUrl.startsWith("http://") || item.imageUrl.startsWith("https://"))) {
                    Glide.with(context).load(item.imageUrl).centerCrop().placeholder(R.color.surface).error(R.color.surface).into(vh.ivImage);
                } else {
                    Glide.with(context).clear(vh.ivImage);
                    vh.ivImage.setImageDrawable(null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading menu item image", e);
                vh.ivImage.setImageDrawable(null);
            }
            // Unavailable items are dimmed to 40% with both buttons disabled, and the count
            // written above is replaced by the translated "sold_out" label, so this must run after
            // the quantity setText.
            vh.itemView.setAlpha(item.available ? 1.0f : 0.4f);
            vh.btnMinus.setEnabled(item.available);
            vh.btnPlus.setEnabled(item.available);
            if (!item.available) {
                vh.tvQuantity.setText(I18nManager.getInstance().t("sold_out"));
            }
            // Listeners are reattached on every bind so they capture the item and holder now
            // shown, not those from an earlier use of the recycled view.
            vh.btnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseQuantity(item, vh, view);
                }
            });
            vh.btnPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseQuantity(item, vh, view);
                }
            });
        }
    }

    /**
     * Quantity has a floor of zero; tapping minus at 0 changes nothing and does not notify the
     * listener.
     */
    private void decreaseQuantity(MenuItem item, ItemViewHolder vh, View v) {
        if (item.quantity > 0) {
            item.quantity--;
            vh.tvQuantity.setText(String.valueOf(item.quantity));
            if (this.listener != null) {
                this.listener.onChanged();
            }
        }
    }

    /**
     * No upper limit is enforced here; each tap adds one and always notifies.
     */
    private void increaseQuantity(MenuItem item, ItemViewHolder vh, View v) {
        item.quantity++;
        vh.tvQuantity.setText(String.valueOf(item.quantity));
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    /**
     * Cancels pending image loads for rows leaving the screen so they do not finish into a reused
     * view.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (itemHolder.ivImage != null) {
                Glide.with(itemHolder.ivImage.getContext()).clear(itemHolder.ivImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategory;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.tvCategory = itemView.findViewById(android.R.id.text1);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName;
        TextView tvPrice;
        ImageButton btnMinus;
        TextView tvQuantity;
        ImageButton btnPlus;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.ivImage = itemView.findViewById(R.id.iv_image);
            this.tvName = itemView.findViewById(R.id.tv_name);
            this.tvPrice = itemView.findViewById(R.id.tv_price);
            this.btnMinus = itemView.findViewById(R.id.btn_minus);
            this.tvQuantity = itemView.findViewById(R.id.tv_quantity);
            this.btnPlus = itemView.findViewById(R.id.btn_plus);
        }
    }
}
