package com.bratebex.listen.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a single tap and an upward swipe apart. Every touch event that is not
 * part of a swipe is passed to onPressDown, so the view can still show its pressed state and
 * handle its own click.
 */
public class OnSwipeTouchListener implements View.OnTouchListener
{
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private boolean swiped = false;

    public OnSwipeTouchListener(Context context)
    {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        swiped = false;
        gestureDetector.onTouchEvent(event);

        if (swiped)
        {
            // The view saw the press start, so it is told the gesture ended without a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            onPressDown(cancel);
            cancel.recycle();
        }
        else
        {
            onPressDown(event);
        }
        return true;
    }

    public void onPressDown(MotionEvent event)
    {
    }

    public void onSingleTap()
    {
    }

    public void onSwipeUp()
    {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            onSingleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null || e2 == null)
                return false;

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffY) > Math.abs(diffX) && diffY < -SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
            {
                swiped = true;
                onSwipeUp();
                return true;
            }
            return false;
        }
    }
}
