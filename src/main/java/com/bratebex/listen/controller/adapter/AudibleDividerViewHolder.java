/*
 * Wraps a divider row's view; it has no fields of its own and nothing binds data to it.
 */
package com.bratebex.listen.controller.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AudibleDividerViewHolder extends RecyclerView.ViewHolder {

    public AudibleDividerViewHolder(View v) {
        super(v);
    }
}
