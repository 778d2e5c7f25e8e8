/*
 * DiffUtil treats two PageItem entries as the same item with the same contents exactly when
 * oldItem.equals(newItem) is true.
 */
package com.bratebex.listen.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.PageItem;

public class PageItemDiffCallback extends DiffUtil.ItemCallback<PageItem> {
    @Override
    public boolean areItemsTheSame(PageItem oldItem, PageItem newItem) {
        return oldItem.equals(newItem);
    }
    @Override
    public boolean areContentsTheSame(PageItem oldItem, PageItem newItem) {
        return areItemsTheSame(oldItem, newItem);
    }
}
