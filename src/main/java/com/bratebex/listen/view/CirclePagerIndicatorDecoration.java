/*
 * Draws a row of page dots over a RecyclerView and reserves a strip below each item to hold it.
 * getItemOffsets adds the strip height under every item, and onDrawOver then centres the dots
 * horizontally in that strip, choosing the active dot from the LinearLayoutManager's first visible
 * position. The caller must keep setItemCount in step with the number of pages, because the dot
 * count comes from that field and not from the adapter.
 */
package com.bratebex.listen.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of dots under a horizontal pager list: one dot per page, the current page in the active
 * colour and the others in the inactive colour. The page count is set with setItemCount.
 */
public class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Density is read once from the system resources, so every size below is in pixels for the
     * device screen.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final int colorActive;
    private final int colorInactive;
    /**
     * Height in pixels of the strip kept free under each item; onDrawOver centres the dots
     * vertically inside it.
     */
    private final int indicatorHeight = (int) (DP * 16);
    private final float indicatorRadius = DP * 3;
    private final float indicatorPadding = DP * 6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int itemCount = 0;

    public CirclePagerIndicatorDecoration(int colorActive, int colorInactive)
    {
        this.colorActive = colorActive;
        this.colorInactive = colorInactive;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDrawOver(c, parent, state);

        // A single page needs no indicator.
        if (itemCount <= 1)
            return;

        // Example at density 1 with 3 pages: 3 dots of 6 px diameter plus 2 gaps of 6 px gives 30
        // px.
        float totalWidth = itemCount * indicatorRadius * 2 + (itemCount - 1) * indicatorPadding;
        // Centre of the first dot: with a 300 px wide list and 30 px of dots, (300 - 30) / 2 + 3 =
        // 138, so the dots sit at 138, 150 and 162.
        float startX = (parent.getWidth() - totalWidth) / 2f + indicatorRadius;
        float y = parent.getHeight() - indicatorHeight / 2f;

        int activePosition = RecyclerView.NO_POSITION;
        if (parent.getLayoutManager() instanceof LinearLayoutManager)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            activePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // While a page is only partly on screen during a swipe, the partly visible first page
            // is used instead.
            if (activePosition == RecyclerView.NO_POSITION)
                activePosition = layoutManager.findFirstVisibleItemPosition();
        }

        for (int i = 0; i < itemCount; i++)
        {
            // The modulo wraps positions past itemCount back onto the dots; NO_POSITION (-1) gives
            // -1, which matches no dot, so all dots are drawn inactive.
            paint.setColor(i == activePosition % itemCount ? colorActive : colorInactive);
            c.drawCircle(startX + i * (indicatorRadius * 2 + indicatorPadding), y, indicatorRadius, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = indicatorHeight;
    }
}
