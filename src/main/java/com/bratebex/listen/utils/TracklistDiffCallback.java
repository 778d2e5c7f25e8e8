/*
 * DiffUtil treats two TracklistItem entries as the same item with the same contents only when both
 * are non-null and their equals method returns true.
 */
package com.bratebex.listen.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.TracklistItem;

public class TracklistDiffCallback extends DiffUtil.ItemCallback<TracklistItem> {
    @Override
    public boolean areItemsTheSame(TracklistItem oldItem, TracklistItem newItem) {
        return (oldItem instanceof TracklistItem && newItem instanceof TracklistItem && oldItem.equals(newItem));
    }
    @Override
    public boolean areContentsTheSame(TracklistItem oldItem, TracklistItem newItem) {
        return areItemsTheSame(oldItem, newItem);
    }
}
