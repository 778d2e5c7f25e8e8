/*
 * Rescales every child on screen after each layout pass and after each scroll along the list's
 * orientation. The scale falls linearly with the distance of a child's centre from the list's
 * centre, reaching its lowest value at SHRINK_DISTANCE of half the list's size.
 */
package com.bratebex.listen.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Carousel layout manager: the item in the centre is shown at full size and the others shrink
 * with their distance from the centre.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager
{
    /**
     * Largest shrink: a child at or beyond the shrink distance is drawn at 1 - 0.15 = 0.85 of its
     * size.
     */
    private static final float SHRINK_AMOUNT = 0.15f;
    /**
     * Fraction of half the list's width or height at which the shrink reaches its maximum.
     */
    private static final float SHRINK_DISTANCE = 0.9f;

    public CenterZoomLayoutManager(Context context)
    {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // Scaling after layout gives the children their sizes before the first scroll.
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        // Only a scroll along the orientation moves children, so only that one needs the scale
        // recomputed.
        if (getOrientation() == HORIZONTAL)
            scaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (getOrientation() == VERTICAL)
            scaleChildren();
        return scrolled;
    }

    private void scaleChildren()
    {
        boolean horizontal = getOrientation() == HORIZONTAL;
        float midpoint = (horizontal ? getWidth() : getHeight()) / 2f;
        // E.g. a 1000 px wide list: midpoint 500, d1 450; a child centred at 275 is 225 away, so
        // its scale is 1 - 0.15 × 225 / 450 = 0.925. A child 600 away is capped at 450 and gets
        // 0.85.
        float d1 = SHRINK_DISTANCE * midpoint;
        // The list measures 0 before it is laid out; stopping here avoids dividing by zero below.
        if (d1 <= 0)
            return;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // Decorated edges include item decoration insets, so the centre counts them.
            float childMidpoint = horizontal
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
            float scale = 1f - SHRINK_AMOUNT * d / d1;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
