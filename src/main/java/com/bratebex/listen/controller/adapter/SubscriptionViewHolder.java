/*
 * Holds a subscribed-show row and keeps its new-activity badge current by polling on a one-second
 * delay whether the show has new episodes. The adapter calls startNewActivityTimer when the row
 * attaches and stopNewActivityTimer when it detaches. setShow supplies the show to check. Without
 * it, each poll only reschedules itself.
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
import com.bratebex.listen.model.ShowItem;

public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout lytRow;
    ImageView imgShow;
    ImageView imgNewActivity;
    ImageView btnDelete;
    TextView txtTitle;
    FrameLayout lytButton;

    ListenMainApplication app = null;
    ShowItem show = null;

    Handler handler = null;
    /**
     * Each run calls updateNewActivity, which posts this runnable again, forming a repeating loop
     * until its callbacks are removed.
     */
    private Runnable newActivityTimer = new Runnable() {
        public void run() {
            updateNewActivity();
        }
    };

    public SubscriptionViewHolder(View itemView) {
        super(itemView);

        lytRow = (RelativeLayout)itemView;
        imgShow = itemView.findViewById(R.id.imgShow);
        imgNewActivity = itemView.findViewById(R.id.imgNewActivity);
        btnDelete = itemView.findViewById(R.id.btnDelete);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        lytButton = itemView.findViewById(R.id.lytButton);
    }

    public void setShow(ShowItem item) { show = item; }

    /**
     * app and handler are created here rather than in the constructor, and updateNewActivity needs
     * both. The no-argument Handler is bound to the calling thread's Looper, so polls run on that
     * thread.
     */
    public void startNewActivityTimer() {

        app = ListenMainApplication.getInstance();

        handler = new Handler();
        handler.postDelayed(newActivityTimer, 1000);
        updateNewActivity();
    }
    /**
     * Removing the pending callbacks ends the polling loop. This must only follow
     * startNewActivityTimer, since it uses the handler created there.
     */
    public void stopNewActivityTimer() {
        app = null;
        handler.removeCallbacks(newActivityTimer);
        handler = null;
    }

    /**
     * The show is checked for null so a holder with no show yet keeps polling without touching the
     * badge.
     */
    public void updateNewActivity() {
        if (show != null) {
            if (app.showsFeed.hasShowNewEpisodes(show)) {
                imgNewActivity.setVisibility(View.VISIBLE);
            } else {
                imgNewActivity.setVisibility(View.GONE);
            }
        }
        handler.postDelayed(newActivityTimer, 1000);
    }
}
