/*
 * Compares untyped carousel entries for DiffUtil. A pair matches, for both identity and contents,
 * only when both are AudibleOnDemandItem instances and equal. Every other pair counts as
 * different.
 */
package com.bratebex.listen.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.AudibleOnDemandItem;

public class PremiumCarouselDiffCallback extends DiffUtil.ItemCallback<Object> {
    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return (oldItem instanceof AudibleOnDemandItem && newItem instanceof AudibleOnDemandItem && oldItem.equals(newItem));
    }
    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        return areItemsTheSame(oldItem, newItem);
    }
}
