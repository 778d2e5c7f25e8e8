/*
 * Holds the views of one on-demand audible row and, while its timer runs, keeps the play, pause or
 * premium state and the listen progress in step with the app. setAudible supplies the item.
 * startProgressTimer fetches the application instance, creates a Handler, tints the progress bar
 * with the app color and refreshes at once. Each refresh reposts the same Runnable with a 1000 ms
 * delay, so refreshing goes on until stopProgressTimer removes the pending posts and drops the
 * handler. startProgressTimer must run before any refresh, because updateProgress reads app and
 * handler, and only that method sets them.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.utils.OnDemandProgress;

public class AudibleViewHolder extends RecyclerView.ViewHolder {

    ListenMainApplication app = null;

    RelativeLayout lytRow;
    ImageView imgAudible;
    View imgPlayBackground;
    ImageView imgPlay;
    ImageView imgPremium;
    TextView txtTitle;
    TextView txtInfo;
    ProgressBar prgListen;
    FrameLayout lytButton;

    AudibleOnDemandItem audible = null;
    Handler handler = null;
    /**
     * One Runnable instance is reused for every post so that removeCallbacks in stopProgressTimer
     * can match and cancel all of them.
     */
    private Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public AudibleViewHolder(View v) {
        super(v);

        lytRow = (RelativeLayout)v;
        imgAudible = (ImageView)v.findViewById(R.id.imgAudible);
        imgPlayBackground = v.findViewById(R.id.imgPlayBackground);
        imgPlay = (ImageView)v.findViewById(R.id.imgPlay);
        imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
        txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        txtInfo = (TextView)v.findViewById(R.id.txtInfo);
        prgListen = (ProgressBar)v.findViewById(R.id.prgListen);
        lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
    }

    public void setAudible(AudibleOnDemandItem audible) {
        this.audible = audible;
    }

    public void startProgressTimer() {

        app = ListenMainApplication.getInstance();
        handler = new Handler();
        handler.postDelayed(progressTimer, 1000);
        prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));

        updateProgress();
    }

    public void stopProgressTimer() {

        app = null;
        handler.removeCallbacks(progressTimer);
        handler = null;
    }

    private void updateProgress() {

        if(audible != null) {
            // A non-premium user on a premium-only item gets the premium icon instead of play
            // controls. Every other case shows play or pause according to the app's current
            // playback state.
            if(!app.isUserPremium() && audible.isPremiumOnly) {
                // Show premium icon
                imgPlay.setVisibility(View.GONE);
                imgPlayBackground.setVisibility(View.GONE);
                imgPremium.setVisibility(View.VISIBLE);
            }
            else {
                // Show play button
                imgPlay.setVisibility(View.VISIBLE);
                imgPlayBackground.setVisibility(View.VISIBLE);
                imgPremium.setVisibility(View.GONE);

                // Play / pause button
                if (app.isAudiblePlaying(audible))
                    imgPlay.setImageResource(R.drawable.pause_small);
                else
                    imgPlay.setImageResource(R.drawable.play_small);
            }

            OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible);
        }

        // Rescheduling even when audible is null keeps the loop alive, so an item set later is
        // picked up on the next tick.
        handler.postDelayed(progressTimer, 1000);
    }
}
