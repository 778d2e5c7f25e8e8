/*
 * Lets the user swipe SubscriptionsAllAdapter rows to delete them, drawing a red background and a
 * delete icon in the space the row leaves as it slides. Dragging is disabled, and a finished swipe
 * passes the row's adapter position to deleteItem.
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

public class SubscriptionsSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private SubscriptionsAllAdapter mAdapter;
    private Drawable icon;
    private final ColorDrawable background;

    public SubscriptionsSwipeToDeleteCallback(SubscriptionsAllAdapter adapter) {
        // No drag directions are enabled, and only left swipes are.
        super(0, ItemTouchHelper.LEFT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(MainApplication.getInstance().getContext(), R.drawable.delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // The adapter removes the swiped row, using the position read from getAdapterPosition at
        // swipe time.
        mAdapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default call moves the row by dX; the background and icon drawn below fill the strip
        // it uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20;

        // A row with no adapter position, such as one already being removed, gets no background or
        // icon.
        if (viewHolder.getAdapterPosition() == -1) {
            // not interested in those
            return;
        }

        // The icon's side margin equals its vertical gap: a 120 px row with a 48 px icon gives
        // (120 - 48) / 2 = 36, so the icon sits 36 px from the edge and from the top and bottom.
        int iconMarginVertical = (viewHolder.itemView.getHeight() - icon.getIntrinsicHeight())/2;

        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight())/2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMarginVertical + icon.getIntrinsicWidth();
            int iconRight = itemView.getLeft() + iconMarginVertical;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMarginVertical - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMarginVertical;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The red area starts backgroundCornerOffset (20 px) beyond the row's dragged edge and
            // runs to the row's right side; for example, dX = -100 on a row whose right is 1080
            // paints from 960 to 1080.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // With no horizontal offset, the background is collapsed to an empty rectangle.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }
}
