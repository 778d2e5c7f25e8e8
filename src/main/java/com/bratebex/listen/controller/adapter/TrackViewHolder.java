/*
 * Binds one track row and, while the row is attached, polls every 2 s whether the on-demand
 * playback position falls inside this track's time range, showing imgPlaying only then.
 * startNowPlayingTimer must run first, because updateNowPlaying reads the app and handler it sets.
 * It posts the runnable and also runs one update at once, and each update posts the runnable
 * again. stopNowPlayingTimer removes pending posts of the runnable and clears app and handler.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.TracklistItem;

public class TrackViewHolder extends RecyclerView.ViewHolder
{
    ListenMainApplication app = null;
    RelativeLayout lytRow;
    ImageView imgTrack;
    ImageView imgPlaying;
    TextView txtTitle;
    TextView txtInfo;
    TextView txtDuration;
    FrameLayout lytButton;

    TracklistItem track = null;

    Handler handler = null;
    private static final int UPDATE_INTERVAL_MS = 2000;
    /**
     * One runnable instance is kept so removeCallbacks can find every pending post of it.
     */
    private Runnable nowPlayingTimer = () -> updateNowPlaying();

    public TrackViewHolder(View rowView)
    {
        super(rowView);

        lytRow = (RelativeLayout) rowView;
        imgTrack = (ImageView) rowView.findViewById(R.id.imgTrack);
        imgPlaying = (ImageView) rowView.findViewById(R.id.imgPlaying);
        txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
        txtDuration = (TextView) rowView.findViewById(R.id.txtDuration);
        lytButton = (FrameLayout) rowView.findViewById(R.id.lytButton);
    }

    public void setTrack(TracklistItem track)
    {
        this.track = track;
    }

    public void startNowPlayingTimer()
    {
        this.app = ListenMainApplication.getInstance();

        // new Handler() binds to the calling thread's looper, so each tick runs on the thread that
        // started the timer.
        handler = new Handler();
        handler.postDelayed(nowPlayingTimer, UPDATE_INTERVAL_MS);

        updateNowPlaying();
    }

    public void stopNowPlayingTimer()
    {
        app = null;
        handler.removeCallbacks(nowPlayingTimer);
        handler = null;
    }

    private void updateNowPlaying()
    {
        if (track != null)
        {
            long pos = app.getOnDemandPosition();

            // Both bounds are exclusive: with start 60000 and end 240000, position 60000 leaves
            // the icon hidden and 60001 shows it.
            if (pos > track.startPositionMs && pos < track.endPositionMs)
            {
                // Visibility is written only when it differs from the current state.
                if (imgPlaying.getVisibility() != View.VISIBLE)
                {
                    imgPlaying.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (imgPlaying.getVisibility() != View.INVISIBLE)
                {
                    imgPlaying.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Reschedules even when no track is set, so polling goes on until stopNowPlayingTimer
        // removes the runnable.
        handler.postDelayed(nowPlayingTimer, UPDATE_INTERVAL_MS);
    }
}
