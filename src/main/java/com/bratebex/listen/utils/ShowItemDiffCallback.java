/*
 * DiffUtil treats two ShowItem entries as the same item with the same contents only when both are
 * non-null and equals returns true.
 */
package com.bratebex.listen.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.ShowItem;

public class ShowItemDiffCallback extends DiffUtil.ItemCallback<ShowItem> {
    @Override
    public boolean areItemsTheSame(ShowItem oldItem, ShowItem newItem) {
        return (oldItem instanceof ShowItem && newItem instanceof ShowItem && oldItem.equals(newItem));
    }
    @Override
    public boolean areContentsTheSame(ShowItem oldItem, ShowItem newItem) {
        return areItemsTheSame(oldItem, newItem);
    }
}
