/*
 * DiffUtil treats two PageItem entries as the same item with the same contents only when both are
 * non-null and equals returns true.
 */
package com.bratebex.listen.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.PageItem;

public class MyListDiffCallback extends DiffUtil.ItemCallback<PageItem> {
    @Override
    public boolean areItemsTheSame(PageItem oldItem, PageItem newItem) {
        return (oldItem instanceof PageItem && newItem instanceof PageItem && oldItem.equals(newItem));
    }
    @Override
    public boolean areContentsTheSame(PageItem oldItem, PageItem newItem) {
        return areItemsTheSame(oldItem, newItem);
    }
}
