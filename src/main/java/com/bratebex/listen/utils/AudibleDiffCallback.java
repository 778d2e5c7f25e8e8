/*
 * Tells RecyclerView's DiffUtil how to compare AudibleOnDemandItem entries when a list updates,
 * judging both identity and contents by equals.
 */
package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.AudibleOnDemandItem;

public class AudibleDiffCallback extends DiffUtil.ItemCallback<AudibleOnDemandItem> {

    @Override
    public boolean areItemsTheSame(@NonNull AudibleOnDemandItem oldItem, @NonNull AudibleOnDemandItem newItem) {
        return oldItem instanceof AudibleOnDemandItem && newItem instanceof AudibleOnDemandItem && oldItem.equals(newItem);
    }

    @Override
    public boolean areContentsTheSame(@NonNull AudibleOnDemandItem oldItem, @NonNull AudibleOnDemandItem newItem) {
        // Contents count as unchanged exactly when the items are equal, so equal items are not
        // rebound.
        return this.areItemsTheSame(oldItem, newItem);
    }
}
