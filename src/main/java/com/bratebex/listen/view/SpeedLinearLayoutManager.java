/*
 * LinearLayoutManager whose smoothScrollToPosition scrolls at a chosen speed. Each call builds a
 * new LinearSmoothScroller whose time per pixel is the stored milliseconds per inch divided by the
 * screen dpi. Only smooth scrolls started through this method use the set speed.
 */
package com.bratebex.listen.view;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls run at a set speed, given in milliseconds per inch
 * (the platform default is 25, so larger values scroll more slowly).
 */
public class SpeedLinearLayoutManager extends LinearLayoutManager
{
    private static final float DEFAULT_MILLISECONDS_PER_INCH = 50f;

    private final float millisecondsPerInch;

    public SpeedLinearLayoutManager(Context context)
    {
        // The float default is cast to the int constructor parameter, giving 50.
        this(context, (int) DEFAULT_MILLISECONDS_PER_INCH);
    }

    public SpeedLinearLayoutManager(Context context, int millisecondsPerInch)
    {
        super(context);
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext())
        {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                // Example: 50 ms per inch on a 480 dpi screen gives about 0.104 ms per pixel, so
                // 480 px take 50 ms.
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        // The scroller targets the adapter position; a new scroller is made on every call, so the
        // speed in effect is always the stored one.
        startSmoothScroll(smoothScroller);
    }
}
