/*
 * Shows a list of Song search results as rows inflated from item_search_result, with title,
 * channel name and a thumbnail loaded by Glide. Each row has an add button and a play button that
 * pass their Song to OnItemClickListener. Both buttons use one pair of click listeners built once
 * in the constructor. Each listener reads the Song from the clicked view's tag, so the tags set in
 * onBindViewHolder and cleared in onViewRecycled are what tie a click to its row. Item ids come
 * from each song's videoId so RecyclerView can match rows across data changes.
 */
package com.ixnenex.remote.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixnenex.remote.R;
import com.ixnenex.remote.model.Song;

import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    /**
     * Held by reference as given, so the caller's later changes to this list show up in
     * getItemCount and the next bind.
     */
    private final List<Song> items;
    private final OnItemClickListener listener;

    // Shared click listeners to avoid creating new lambda on each bind
    private View.OnClickListener addClickListener;
    private View.OnClickListener playClickListener;

    public interface OnItemClickListener {
        void onAddClick(Song song);
        void onPlayClick(Song song);
    }

    public SearchResultAdapter(List<Song> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        setHasStableIds(true);

        // Create reusable click listeners
        this.addClickListener = v -> {
            // A null listener, or a tag cleared to null on recycling, makes the click do nothing
            // instead of throwing.
            if (listener != null && v.getTag() instanceof Song) {
                listener.onAddClick((Song) v.getTag());
            }
        };

        this.playClickListener = v -> {
            if (listener != null && v.getTag() instanceof Song) {
                listener.onPlayClick((Song) v.getTag());
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions fall back to the position itself as the id.
        if (position >= 0 && position < items.size()) {
            String videoId = items.get(position).videoId;
            // Two entries with the same videoId share one id, and a null videoId uses the row
            // position, so position 3 gets id 3.
            return videoId != null ? videoId.hashCode() : position;
        }
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Song song = items.get(position);

        holder.tvTitle.setText(song.title);
        holder.tvChannel.setText(song.channelName);

        // Load thumbnail with Glide - optimized settings
        if (song.thumbnail != null && !song.thumbnail.isEmpty()) {
            Glide.with(holder.ivThumbnail.getContext())
                .load(song.thumbnail)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .into(holder.ivThumbnail);
        } else {
            holder.ivThumbnail.setImageDrawable(null);
        }

        // Set tags and listeners
        holder.itemView.setTag(song);
        holder.btnAdd.setTag(song);
        holder.btnPlay.setTag(song);
        // The same two listener objects go on every row; only the tag set above differs.
        holder.btnAdd.setOnClickListener(addClickListener);
        holder.btnPlay.setOnClickListener(playClickListener);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancel any pending Glide requests
        Glide.with(holder.ivThumbnail.getContext()).clear(holder.ivThumbnail);
        // With the tags gone, the instanceof checks in the shared listeners turn clicks on a
        // recycled row into no-ops.
        holder.itemView.setTag(null);
        holder.btnAdd.setTag(null);
        holder.btnPlay.setTag(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so binds do not search the layout
     * again. If an id is missing from the layout, its field is null and onBindViewHolder fails.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvTitle;
        TextView tvChannel;
        ImageButton btnAdd;
        ImageButton btnPlay;

        ViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvChannel = itemView.findViewById(R.id.tv_channel);
            btnAdd = itemView.findViewById(R.id.btn_add);
            btnPlay = itemView.findViewById(R.id.btn_play);
        }
    }
}
