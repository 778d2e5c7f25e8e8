/*
 * Lets a RecyclerView row be swiped left to remove it through MyListAdapter.deleteItem, and paints
 * a red strip with a delete icon behind the row while it slides. The constructor loads the icon
 * once from the application context, and the red background is one drawable reused for every
 * frame. onChildDraw sets the bounds of both from the current swipe offset dX, then draws the
 * background first so the icon lands on top of it.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.renvolia.framework.controller.MainApplication;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback
{
    private MyListAdapter mAdapter;
    private Drawable icon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(MyListAdapter adapter)
    {
        // Zero drag flags turn reordering off, and LEFT is the only swipe direction recognised.
        super(0, ItemTouchHelper.LEFT);
        this.mAdapter = adapter;
        icon = ContextCompat.getDrawable(MainApplication.getInstance().getContext(), R.drawable.delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // No move is ever accepted, which matches the zero drag flags passed to the constructor.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // The position is read at swipe time, so the item removed is the one bound to this holder
        // at that moment.
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive)
    {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;

        // -1 is RecyclerView.NO_POSITION: the holder is no longer bound to an item, so nothing is
        // drawn behind it.
        if (viewHolder.getAdapterPosition() == -1) { return; }

        // The red strip reaches 20 px past the swipe edge, so part of it lies under the sliding
        // row.
        int backgroundCornerOffset = 20;
        // The same gap centres the icon vertically and insets it from the row edge; a 120 px row
        // with a 48 px icon gives a 36 px margin, with the top at row top + 36 and the bottom at +
        // 84.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0)
        {
            int iconLeft = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            int iconRight = itemView.getLeft() + iconMargin;

            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        }
        else if (dX < 0)
        {
            // Left swipe: the icon sits margin px in from the right edge; with right 1080, margin
            // 36 and width 48 it spans 996 to 1044.
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;

            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // dX is negative here, so the strip starts at right + dX − 20; with dX −300 and right
            // 1080 it covers 760 to 1080.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        }
        else
        {
            // With no offset the strip collapses to an empty rect and paints nothing.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }
}
