package com.bratebex.listen.view;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Drawable callback for a one-shot frame animation. It passes every callback on to the view that
 * shows the drawable, and calls onAnimationComplete() once the last frame has been shown for its
 * duration.
 */
public abstract class AnimationDrawableCallback implements Drawable.Callback
{
    private final Drawable lastFrame;
    private final Drawable.Callback wrappedCallback;
    private final int lastFrameDuration;
    private boolean completed = false;

    public AnimationDrawableCallback(AnimationDrawable animationDrawable, Drawable.Callback callback)
    {
        int frames = animationDrawable.getNumberOfFrames();
        lastFrame = frames > 0 ? animationDrawable.getFrame(frames - 1) : null;
        lastFrameDuration = frames > 0 ? animationDrawable.getDuration(frames - 1) : 0;
        wrappedCallback = callback;
    }

    @Override
    public void invalidateDrawable(Drawable who)
    {
        if (wrappedCallback != null)
            wrappedCallback.invalidateDrawable(who);

        // The last frame is now current: it is shown for its duration, then the animation is done.
        if (!completed && lastFrame != null && lastFrame.equals(who.getCurrent()))
        {
            completed = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onAnimationComplete();
                }
            }, lastFrameDuration);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        if (wrappedCallback != null)
            wrappedCallback.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what)
    {
        if (wrappedCallback != null)
            wrappedCallback.unscheduleDrawable(who, what);
    }

    public abstract void onAnimationComplete();
}
