/*
 * Gives DiffUtil two Song list snapshots so a RecyclerView rebinds only the rows that changed.
 * DiffUtil first pairs old and new rows with areItemsTheSame, then asks areContentsTheSame only
 * for the pairs it matched, to decide whether a matched row must be redrawn.
 */
package com.ixnenex.remote.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.ixnenex.remote.model.Song;

import java.util.List;
import java.util.Objects;

/**
 * Compares two search result lists: the same song by videoId, the same row by what a result row
 * shows (title, channel, thumbnail).
 */
public class SongDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are read by position during the diff, so neither should change until the diff
     * result is computed.
     */
    private final List<Song> oldList;
    private final List<Song> newList;

    public SongDiffCallback(List<Song> oldList, List<Song> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // With Objects.equals, two songs whose videoId is null still count as one item.
        return Objects.equals(oldList.get(oldItemPosition).videoId, newList.get(newItemPosition).videoId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Song oldSong = oldList.get(oldItemPosition);
        Song newSong = newList.get(newItemPosition);
        return Objects.equals(oldSong.title, newSong.title)
                && Objects.equals(oldSong.channelName, newSong.channelName)
                && Objects.equals(oldSong.thumbnail, newSong.thumbnail);
    }
}
