/*
 * Shows subscribed shows as circular avatars in a horizontal strip, where tapping an avatar
 * toggles whether that show is in the subscriptions filter. Binding and clicking both read
 * SubscriptionsManager.hasSubscriptionFilter to choose between a dimmed look for filtered shows
 * and a full-color look for the rest. A new-activity badge appears when the app's showsFeed
 * reports new episodes, and it is refreshed every second while the row is attached. After each
 * list change the strip scrolls back to its first item after a one-second delay, which happens
 * only while the adapter is attached to a RecyclerView.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.ShowItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class SubscriptionsFilterAdapter extends ListAdapter<ShowItem, RecyclerView.ViewHolder> {

    /**
     * Set only while the adapter is attached to a RecyclerView; used to scroll the strip back to
     * its start after list changes.
     */
    private RecyclerView recItems;

    private ListenMainApplication app;

    public SubscriptionsFilterAdapter() {
        super(new ShowItemDiffCallback());
        app = ListenMainApplication.getInstance();
    }

    @Override
    public void onCurrentListChanged(@NonNull List<ShowItem> previousList, @NonNull List<ShowItem> currentList) {
        // A list submitted while the adapter is not attached causes no scroll.
        if (recItems == null) {
            return;
        }
        // After one second the strip smooth-scrolls to position 0; recItems is checked again
        // because the adapter may detach during the delay.
        recItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recItems != null) {
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
                }
            }
        }, 1000);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every item uses the same layout, matching the single view type that getItemViewType
        // returns.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_filter, parent, false);
        return new ShowFilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ShowItem show = getItem(position);
        setShow((ShowFilterViewHolder) holder, show);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // The new-activity badge refreshes every second only while the row is attached.
        if (holder instanceof ShowFilterViewHolder) {
            ((ShowFilterViewHolder) holder).startNewActivityTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ShowFilterViewHolder) {
            ((ShowFilterViewHolder) holder).stopNewActivityTimer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recItems = null;
    }

    @Override
    public int getItemViewType(int position) {
        return PageItemType.SHOW.getValue();
    }

    // Setters

    private void setShow(ShowFilterViewHolder holder, ShowItem show) {
        // Glide circle-crops the show's highlighted image and cross-fades it in.
        GlideApp.with(app).load(show.getHighlightedImageUrl())
                .transform(new MultiTransformation<>( new CircleCrop()))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgShow);
        ColorMatrix matrix = new ColorMatrix();
        // Filtered shows are dimmed, with saturation 0.25, image alpha 128 of 255 (about half
        // opacity) and the unselected ring; unfiltered shows use full saturation and alpha 255.
        // onShowButtonListener applies the same two looks when toggling, so both places must stay
        // in step.
        if (SubscriptionsManager.getInstance().hasSubscriptionFilter(show)) {
            matrix.setSaturation(0.25f);
            holder.imgNewActivity.setImageResource(R.drawable.circle_new_activity_unselected);
            holder.imgShow.setImageAlpha(128);
            String contentDescription = app.getLanguageString("access_subscriptions_filter_on_button", "access_suffix_button").replace("#SHOW#", show.title);
            holder.lytButton.setContentDescription(contentDescription);
        } else {
            matrix.setSaturation(1f);
            holder.imgNewActivity.setImageResource(R.drawable.circle_new_activity);
            holder.imgShow.setImageAlpha(255);
            String contentDescription = app.getLanguageString("access_subscriptions_filter_off_button", "access_suffix_button").replace("#SHOW#", show.title);
            holder.lytButton.setContentDescription(contentDescription);
        }
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        holder.imgShow.setColorFilter(filter);
        holder.txtShow.setText(show.title);
        // The holder keeps the show so that its click listener and timer act on the row's current
        // show.
        holder.show = show;

        // Set at bind time so the badge is correct before the first timer tick.
        if (app.showsFeed.hasShowNewEpisodes(show)) {
            holder.imgNewActivity.setVisibility(View.VISIBLE);
        } else {
            holder.imgNewActivity.setVisibility(View.GONE);
        }
    }

    // View Holders

    public static class ShowFilterViewHolder extends RecyclerView.ViewHolder {
        FrameLayout lytButton;
        ImageView imgShow;
        ImageView imgNewActivity;
        TextView txtShow;

        /**
         * app and handler are set by startNewActivityTimer and cleared by stopNewActivityTimer.
         */
        ListenMainApplication app = null;
        ShowItem show = null;
        Handler handler = null;

        public ShowFilterViewHolder(View itemView) {
            super(itemView);
            lytButton = ((FrameLayout)itemView.findViewById(R.id.lytButton));
            // onShowButtonListener is an instance field initializer, which Java runs right after
            // super returns, so it is already non-null here.
            lytButton.setOnClickListener(onShowButtonListener);
            imgShow = (ImageView)itemView.findViewById(R.id.imgShow);
            imgNewActivity = (ImageView)itemView.findViewById(R.id.imgNewActivity);
            txtShow = (TextView)itemView.findViewById(R.id.txtShow);
        }

        /**
         * Posts the first tick one second ahead and also updates at once.
         */
        public void startNewActivityTimer() {
            app = ListenMainApplication.getInstance();
            handler = new Handler();
            handler.postDelayed(newActivityTimer, 1000);
            updateNewActivity();
        }

        public void stopNewActivityTimer() {
            app = null;
            handler.removeCallbacks(newActivityTimer);
            handler = null;
        }

        private Runnable newActivityTimer = new Runnable() {
            @Override
            public void run() {
                updateNewActivity();
            }
        };

        /**
         * Reposts itself every time, so the badge check repeats each second until
         * stopNewActivityTimer removes the callbacks.
         */
        private void updateNewActivity() {
            if (show != null) {
                if (app.showsFeed.hasShowNewEpisodes(show)) {
                    imgNewActivity.setVisibility(View.VISIBLE);
                } else {
                    imgNewActivity.setVisibility(View.GONE);
                }
            }
            handler.postDelayed(newActivityTimer, 1000);
        }

        /**
         * Toggles the show in SubscriptionsManager's filter and restyles the row in place without
         * rebinding, choosing the branch from the filter state before the change.
         */
        public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                if (SubscriptionsManager.getInstance().hasSubscriptionFilter(show)) {
                    // remove show filter
                    SubscriptionsManager.getInstance().removeSubscriptionFilter(show);
                    matrix.setSaturation(1f);
                    imgNewActivity.setImageResource(R.drawable.circle_new_activity);
                    imgShow.setImageAlpha(255);
                    String contentDescription = app.getLanguageString("access_subscriptions_filter_off_button", "access_suffix_button").replace("#SHOW#", show.title);
                    lytButton.setContentDescription(contentDescription);
                } else {
                    // add show filter
                    SubscriptionsManager.getInstance().addSubscriptionFilter(show);
                    matrix.setSaturation(0.25f);
                    imgNewActivity.setImageResource(R.drawable.circle_new_activity_unselected);
                    imgShow.setImageAlpha(128);
                    String contentDescription = app.getLanguageString("access_subscriptions_filter_on_button", "access_suffix_button").replace("#SHOW#", show.title);
                    lytButton.setContentDescription(contentDescription);
                }
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                imgShow.setColorFilter(filter);
            }
        };

    }


}
