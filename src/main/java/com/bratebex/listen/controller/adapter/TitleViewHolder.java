/*
 * Holds the root RelativeLayout and the txtTitle view of a title row, both looked up once when the
 * holder is created.
 */
package com.bratebex.listen.controller.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;

public class TitleViewHolder extends RecyclerView.ViewHolder
{
    RelativeLayout lytRow;
    TextView txtTitle;

    public TitleViewHolder(View rowView)
    {
        super(rowView);

        // The inflated row's root view must be a RelativeLayout, or this cast throws
        // ClassCastException.
        lytRow = (RelativeLayout) rowView;
        txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
    }
}
