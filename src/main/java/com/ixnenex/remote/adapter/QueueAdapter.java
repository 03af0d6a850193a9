/*
 * Shows queue entries as numbered rows with thumbnail, title and play, priority and delete buttons
 * that report to OnItemActionListener. The three click listeners are built once in the constructor
 * and shared by every row; each bind tags the buttons with the row's QueueItem and the listeners
 * read the item back from that tag. Recycling clears the tags, and a listener does nothing when
 * the tag is not a QueueItem. Stable ids come from each item's id string.
 */
package com.ixnenex.remote.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixnenex.remote.R;
import com.ixnenex.remote.model.QueueItem;

import java.util.List;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder> {
    private final List<QueueItem> items;
    private final OnItemActionListener listener;
    private View.OnClickListener playClickListener;
    private View.OnClickListener priorityClickListener;
    /**
     * Created once and reused for all rows instead of one listener per bind.
     */
    private View.OnClickListener deleteClickListener;

    public interface OnItemActionListener {
        void onDelete(QueueItem queueItem);

        void onPlay(QueueItem queueItem);

        void onPriority(QueueItem queueItem);
    }

    public QueueAdapter(List<QueueItem> items, OnItemActionListener listener) {
        this.items = items;
        this.listener = listener;
        setHasStableIds(true);
        // Shared listeners for all rows; the item is read from the view's tag
        this.playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "playing" item never reaches onPlay, even if a click gets through while the
                // button is disabled.
                if (QueueAdapter.this.listener != null && v.getTag() instanceof QueueItem) {
                    QueueItem item = (QueueItem) v.getTag();
                    if (!"playing".equals(item.status)) {
                        QueueAdapter.this.listener.onPlay(item);
                    }
                }
            }
        };
        this.priorityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QueueAdapter.this.listener != null && v.getTag() instanceof QueueItem) {
                    QueueAdapter.this.listener.onPriority((QueueItem) v.getTag());
                }
            }
        };
        this.deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QueueAdapter.this.listener != null && v.getTag() instanceof QueueItem) {
                    QueueAdapter.this.listener.onDelete((QueueItem) v.getTag());
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Non-null ids give the id string's hashCode; a null id or an out-of-range position falls
        // back to the position itself.
        if (position >= 0 && position < items.size()) {
            String id = items.get(position).id;
            return id != null ? id.hashCode() : position;
        }
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        QueueItem item = this.items.get(position);
        // Numbering is 1-based and taken from the adapter position, so position 0 shows "1".
        holder.tvPosition.setText(String.valueOf(position + 1));
        holder.tvTitle.setText(item.title);
        
        // Load thumbnail with Glide
        if (item.thumbnail != null && !item.thumbnail.isEmpty() && holder.ivThumbnail != null) {
            // thumbnail(0.1f) shows a 10%-size version while the full image loads;
            // DiskCacheStrategy.ALL keeps both source and transformed copies on disk.
            Glide.with(holder.ivThumbnail.getContext())
                .load(item.thumbnail)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .into(holder.ivThumbnail);
        } else {
            // Without a thumbnail URL the previous row's image is removed so it does not linger on
            // a reused view.
            if (holder.ivThumbnail != null) {
                holder.ivThumbnail.setImageDrawable(null);
            }
        }
        
        // Tags let the shared listeners find the item
        holder.itemView.setTag(item);
        // The play, priority and delete tags are what the shared listeners cast back to QueueItem.
        holder.btnPlay.setTag(item);
        holder.btnPriority.setTag(item);
        holder.btnDelete.setTag(item);

        // Set reusable listeners
        holder.btnPlay.setOnClickListener(playClickListener);
        holder.btnPriority.setOnClickListener(priorityClickListener);
        holder.btnDelete.setOnClickListener(deleteClickListener);
        
        // Disable play button for already playing items (prevent duplicate plays)
        holder.btnPlay.setEnabled(!"playing".equals(item.status));
        // Playing items are dimmed to 30% alongside the disable above.
        holder.btnPlay.setAlpha("playing".equals(item.status) ? 0.3f : 1.0f);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clear Glide resources
        if (holder.ivThumbnail != null) {
            Glide.with(holder.ivThumbnail.getContext()).clear(holder.ivThumbnail);
        }
        // Clear tags
        holder.itemView.setTag(null);
        holder.btnPlay.setTag(null);
        holder.btnPriority.setTag(null);
        holder.btnDelete.setTag(null);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvPosition;
        TextView tvTitle;
        ImageButton btnPlay;
        ImageButton btnPriority;
        ImageButton btnReorder;
        ImageButton btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            this.ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            this.tvPosition = itemView.findViewById(R.id.tv_position);
            this.tvTitle = itemView.findViewById(R.id.tv_title);
            this.btnPlay = itemView.findViewById(R.id.btn_play);
            this.btnPriority = itemView.findViewById(R.id.btn_priority);
            this.btnReorder = itemView.findViewById(R.id.btn_reorder);
            this.btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
