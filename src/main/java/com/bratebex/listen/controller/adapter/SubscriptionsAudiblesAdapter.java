/*
 * Feeds a RecyclerView with three kinds of page items: audible rows, dividers and a subscription
 * filter strip. ListAdapter diffs submitted PageItem lists through PageItemDiffCallback.
 * getItemViewType turns each item's type into an int, and onCreateViewHolder uses that int to pick
 * the row layout. Audible rows get their cover, title, play or premium state, progress and
 * accessibility labels at bind time. While an audible row is attached to the window, a one-second
 * handler loop keeps its play state and progress current. The filter row passes the subscribed
 * shows, sorted by new activity, to a nested horizontal SubscriptionsFilterAdapter.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Collections;
import java.util.List;

public class SubscriptionsAudiblesAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

    /**
     * Application singleton, fetched once in the constructor, that supplies language strings, the
     * app color, premium status and playback state while binding.
     */
    private ListenMainApplication app;

    /**
     * Click listeners are read when a row is bound, so each one must be set before rows bind; rows
     * already bound keep whatever listener, possibly null, they received.
     */
    private View.OnClickListener audibleButtonListener;
    public void setAudibleButtonListener(View.OnClickListener listener) {
        this.audibleButtonListener = listener;
    }
    private View.OnClickListener playButtonListener;
    public void setPlayButtonListener(View.OnClickListener listener) {
        this.playButtonListener = listener;
    }
    private View.OnClickListener optionsButtonListener;
    public void setOptionsButtonListener(View.OnClickListener listener) {
        this.optionsButtonListener = listener;
    }
    /**
     * Attached to the filter row's "all" button on each bind.
     */
    private View.OnClickListener subscriptionFilterAllButtonListener;
    public void setSubscriptionFilterAllButtonListener(View.OnClickListener listener) {
        this.subscriptionFilterAllButtonListener = listener;
    }

    public SubscriptionsAudiblesAdapter() {
        super(new PageItemDiffCallback());
        app = ListenMainApplication.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the int returned by getItemViewType, so each branch pairs one PageItemType
        // with its row layout and holder class.
        if (viewType == PageItemType.AUDIBLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_audible, parent, false);
            return new AudibleViewHolder(view);
        } else if (viewType == PageItemType.DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_divider, parent, false);
            return new AudibleDividerViewHolder(view);
        } else if (viewType == PageItemType.SUBSCRIPTION_FILTER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription_filter, parent, false);
            return new SubscriptionFilterViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PageItem pageItem = getItem(position);
        // Divider rows carry no data, so only audible and filter rows are bound; the casts rely on
        // onCreateViewHolder having built the holder for the same item type.
        switch (pageItem.type) {
            case AUDIBLE:
                setAudible((AudibleViewHolder) holder, pageItem);
                break;
            case SUBSCRIPTION_FILTER:
                setSubscriptionFilter((SubscriptionFilterViewHolder) holder);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Per-row work runs only while the row is on screen: audible rows start their one-second
        // refresh here and stop it on detach, so recycled off-screen rows do not keep posting
        // callbacks.
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).startProgressTimer();
        } else if (holder instanceof SubscriptionFilterViewHolder) {
            ((SubscriptionFilterViewHolder) holder).addObserver();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).stopProgressTimer();
        } else if (holder instanceof SubscriptionFilterViewHolder) {
            ((SubscriptionFilterViewHolder) holder).deleteObserver();
        }
    }

    @Override
    public int getItemViewType(int position) {
        PageItem pageItem = getItem(position);
        // The enum's int value doubles as the RecyclerView view type, which onCreateViewHolder
        // matches against.
        return pageItem.type.getValue();
    }

    // Setters

    private void setAudible(AudibleViewHolder holder, PageItem pageItem) {
        // Stores the item on the holder so the attached-window timer refreshes this audible and
        // not one bound earlier to the same recycled holder.
        holder.setAudible(pageItem.audible);

        // Glide loads the cover asynchronously, center-crops it, rounds the corners with a 16 px
        // radius and then cross-fades it in.
        GlideApp.with(app).load(pageItem.audible.getImageUrl())
                .transform(new MultiTransformation<>( new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgAudible);
        holder.txtTitle.setText(pageItem.audible.title.trim());
        // Each clickable view carries the audible as an on-demand item in its tag, so a shared
        // listener can read from the clicked view which row it belongs to.
        holder.imgPlay.setTag(pageItem.audible.toAudibleOnDemandItem());
        holder.imgPlay.setOnClickListener(playButtonListener);
        // For a premium-only audible and a non-premium user, a premium badge replaces the play
        // control; the badge still gets the play listener. updateProgress repeats these same
        // branches, so both must change together.
        if (!app.isUserPremium() && pageItem.audible.isPremiumOnly) {
            holder.imgPlay.setVisibility(View.GONE);
            holder.imgPlayBackground.setVisibility(View.GONE);
            holder.imgPremium.setVisibility(View.VISIBLE);
        } else {
            holder.imgPlay.setVisibility(View.VISIBLE);
            holder.imgPlayBackground.setVisibility(View.VISIBLE);
            holder.imgPremium.setVisibility(View.GONE);
            if (app.isAudiblePlaying(pageItem.audible)) {
                holder.imgPlay.setImageResource(R.drawable.pause_small);
            } else {
                holder.imgPlay.setImageResource(R.drawable.play_small);
            }
        }
        holder.imgPremium.setTag(pageItem.audible.toAudibleOnDemandItem());
        holder.imgPremium.setOnClickListener(playButtonListener);
        // Fills the info text and progress bar from the audible's on-demand state; the timer
        // repeats this every second while the row is attached.
        OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, pageItem.audible.toAudibleOnDemandItem());
        holder.lytButton.setOnClickListener(audibleButtonListener);
        holder.lytButton.setTag(pageItem.audible.toAudibleOnDemandItem());
        // Accessibility label for the row button: the "#TITLE#" placeholder in the looked-up
        // string is replaced with the untrimmed title.
        String contentDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", pageItem.audible.title);
        holder.lytButton.setContentDescription(contentDescription);
        // The play button's label follows playback at bind time, using the pause label while this
        // audible plays and the play label otherwise; the timer updates the icon but not this
        // label.
        contentDescription = app.isAudiblePlaying(pageItem.audible) ? app.getLanguageString("access_audibles_pause_button") : app.getLanguageString("access_audibles_play_button");
        contentDescription = contentDescription.replace("#TITLE#", pageItem.audible.title);
        holder.imgPlay.setContentDescription(contentDescription);
    }

    private void setSubscriptionFilter(SubscriptionFilterViewHolder holder) {
        holder.btnAll.setText(app.getLanguageString("show_subscriptions_all"));
        holder.btnAll.setTextColor(app.getAppColor());
        holder.btnAll.setOnClickListener(subscriptionFilterAllButtonListener);
        String contentDescription = app.getLanguageString("access_subscriptions_all_button", "access_suffix_button");
        holder.btnAll.setContentDescription(contentDescription);
        // Collections.sort reorders the returned list in place before the list is handed to the
        // nested adapter.
        List<ShowItem> subscribedShows = SubscriptionsManager.getInstance().getSubscribedShows(false);
        Collections.sort(subscribedShows, Sort.NEW_ACTIVITY.getComparator());
        holder.subscriptionFilterAdapter.submitList(subscribedShows);
    }

    // View Holders

    public static class AudibleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        ImageView imgAudible;
        View imgPlayBackground;
        ImageView imgPlay;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtShow;
        TextView txtInfo;
        ProgressBar prgListen;
        FrameLayout lytButton;

        /**
         * app and handler are non-null only between startProgressTimer and stopProgressTimer,
         * while audible is replaced on every bind.
         */
        ListenMainApplication app = null;
        AudibleItem audible = null;
        Handler handler = null;

        public AudibleViewHolder(View itemView) {
            super(itemView);
            lytRow = (RelativeLayout)itemView;
            imgAudible = (ImageView)itemView.findViewById(R.id.imgAudible);
            imgPlayBackground = (View)itemView.findViewById(R.id.imgPlayBackground);
            imgPlay = (ImageView)itemView.findViewById(R.id.imgPlay);
            imgPremium = (ImageView)itemView.findViewById(R.id.imgPremium);
            txtTitle = (TextView)itemView.findViewById(R.id.txtTitle);
            txtShow = (TextView)itemView.findViewById(R.id.txtShow);
            txtInfo = (TextView)itemView.findViewById(R.id.txtInfo);
            prgListen = (ProgressBar)itemView.findViewById(R.id.prgListen);
            lytButton = (FrameLayout)itemView.findViewById(R.id.lytButton);
        }

        public void setAudible(AudibleItem audible) {
            this.audible = audible;
        }

        /**
         * Called on attach: it schedules the repeating refresh and also updates at once, so the
         * row is current without waiting a second.
         */
        public void startProgressTimer() {
            app = ListenMainApplication.getInstance();
            handler = new Handler();
            handler.postDelayed(progressTimer, 1000);

            // Tints the progress bar with the app's color each time the row comes back on screen.
            prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));

            updateProgress();
        }

        /**
         * removeCallbacks drops every queued post of progressTimer, which ends the refresh loop.
         */
        public void stopProgressTimer() {
            app = null;
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        private Runnable progressTimer = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        /**
         * The view update is skipped until the holder has both an app reference and an audible,
         * but the method reschedules itself either way, so the loop runs every second until
         * stopProgressTimer removes it.
         */
        private void updateProgress() {
            if (app != null && audible != null) {
                if (!app.isUserPremium() && audible.isPremiumOnly) {
                    imgPlay.setVisibility(View.GONE);
                    imgPlayBackground.setVisibility(View.GONE);
                    imgPremium.setVisibility(View.VISIBLE);
                } else {
                    imgPlay.setVisibility(View.VISIBLE);
                    imgPlayBackground.setVisibility(View.VISIBLE);
                    imgPremium.setVisibility(View.GONE);
                    if (app.isAudiblePlaying(audible)) {
                        imgPlay.setImageResource(R.drawable.pause_small);
                    } else {
                        imgPlay.setImageResource(R.drawable.play_small);
                    }
                }
                OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible.toAudibleOnDemandItem());
            }
            handler.postDelayed(progressTimer, 1000);
        }

    }

    /**
     * Holds the horizontal strip of subscribed shows; its nested adapter and layout manager are
     * created once per holder and reused across binds.
     */
    public static class SubscriptionFilterViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        TextView btnAll;

        LinearLayoutManager subscriptionFilterLayoutManager;
        SubscriptionsFilterAdapter subscriptionFilterAdapter;

        public SubscriptionFilterViewHolder(View itemView) {
            super(itemView);
            recItems = (RecyclerView)itemView.findViewById(R.id.recItems);
            btnAll = (TextView)itemView.findViewById(R.id.btnAll);
            subscriptionFilterLayoutManager = new LinearLayoutManager(ListenMainApplication.getInstance());
            subscriptionFilterLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            subscriptionFilterAdapter = new SubscriptionsFilterAdapter();
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(subscriptionFilterLayoutManager);
            recItems.setAdapter(subscriptionFilterAdapter);
        }

        public void addObserver() {
        }

        public void deleteObserver() {
        }
    }

}
