/*
 * Fills a show page from a list of PageItem entries whose PageItemType picks both the row layout
 * and how the row is bound: image, description with share and subscription controls, sign-in and
 * load-more buttons, a seasons strip, titles, dividers and audible rows. getItemViewType hands the
 * type's int value to onCreateViewHolder, which inflates the matching layout. onBindViewHolder
 * casts the holder back by the same type and fills it from the item and from app-wide state.
 * Listeners and display options set through setters are applied only when a row is bound. Audible
 * rows refresh their progress on a timer while attached to the window.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference rather than copied, so changes the caller makes show up only after the
     * adapter is notified; positions index straight into this list.
     */
    private ArrayList<PageItem> items;
    /**
     * Attached to both the play and premium icons of audible rows, whose tags carry the episode as
     * an on-demand item for the listener to read.
     */
    private View.OnClickListener playButtonListener;
    /**
     * Attached to the lytButton area of audible rows, which is tagged with the same on-demand
     * item.
     */
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener optionsButtonListener;
    private View.OnClickListener signInButtonListener;
    /**
     * Passed to each new SeasonsAdapter that is built when the seasons tab row is bound.
     */
    private View.OnClickListener seasonSelectedListener;
    private View.OnClickListener shareShowButtonListener;
    /**
     * Shared by the subscribe and unsubscribe buttons; both carry the show as their tag, so only
     * the clicked view itself tells the two actions apart.
     */
    private View.OnClickListener subscriptionButtonListener;
    private View.OnClickListener loadMoreButtonListener;
    /**
     * Rebuilt on every bind of the seasons tab, so these fields refer only to the most recently
     * bound strip.
     */
    private LinearLayoutManager seasonsLayoutManager;
    private SeasonsAdapter seasonsAdapter;

    private ListenMainApplication app;

    /**
     * Handed to the seasons adapter at bind time; a new value shows only once the seasons tab row
     * is bound again.
     */
    private int currentSeason = 0;
    /**
     * When true, audible titles are prefixed with the episode number and a period.
     */
    private boolean showEpisodeNumbers = false;
    private boolean showShow = false;

    public AudiblesAdapter(ArrayList<PageItem> items) {

        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    public void setAudibleButtonListener(View.OnClickListener listener) {
        this.audibleButtonListener = listener;
    }

    public void setSeasonButtonListener(View.OnClickListener listener) {
        this.seasonSelectedListener = listener;
    }

    public void setPlayButtonListener(View.OnClickListener listener) {
        this.playButtonListener = listener;
    }

    public void setOptionsButtonListener(View.OnClickListener listener) {
        this.optionsButtonListener = listener;
    }

    public void setSignInButtonListener(View.OnClickListener listener) {
        this.signInButtonListener = listener;
    }

    public void setShareButtonListener(View.OnClickListener listener) {
        shareShowButtonListener = listener;
    }

    public void setLoadMoreButtonListener(View.OnClickListener loadMoreButtonListener) {
        this.loadMoreButtonListener = loadMoreButtonListener;
    }

    public void setSubscriptionButtonListener(View.OnClickListener listener) {
        subscriptionButtonListener = listener;
    }

    public void setCurrentSeason(int currentSeason) {
        this.currentSeason = currentSeason;
    }

    public void setShowEpisodeNumbers(boolean showEpisodeNumbers) {
        this.showEpisodeNumbers = showEpisodeNumbers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == PageItemType.IMAGE.getValue()) {

            // attachToRoot is false because the RecyclerView adds the row itself; the parent is
            // still passed so the layout params from the row XML apply.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_image, parent, false);
            return new ImageViewHolder(view);
        }
        else if(viewType == PageItemType.DESCRIPTION.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_description, parent, false);
            return new DescriptionViewHolder(view);
        }
        else if(viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_sign_in, parent, false);
            // ButtonViewHolder casts the root view to CardView, so this layout and the load-more
            // layout must have a CardView at the root.
            return new ButtonViewHolder(view);
        }
        else if(viewType == PageItemType.SEASONS_TAB.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_season_tab, parent, false);
            return new SeasonsTabViewHolder(view);
        }
        else if(viewType == PageItemType.AUDIBLE.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_generic_audible, parent, false);
            // Inside this class the nested AudibleViewHolder hides the top-level class of the same
            // name in the package, so this row uses the AudibleItem-based holder.
            return new AudibleViewHolder(view);
        }
        else if(viewType == PageItemType.TITLE.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_title, parent, false);
            return new TitleViewHolder(view);
        }
        else if(viewType == PageItemType.TITLE_NO_PADDING.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_title_no_padding, parent, false);
            return new TitleViewHolder(view);
        }
        else if(viewType == PageItemType.DIVIDER.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_divider, parent, false);
            // Divider rows have no case in onBindViewHolder and show the layout as inflated.
            return new DividerViewHolder(view);
        }
        else if(viewType == PageItemType.LOAD_MORE_BUTTON.getValue()) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audibles_load_more, parent, false);
            return new ButtonViewHolder(view);
        }
        else
            return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vH, int position) {

        // Each cast below holds only because onCreateViewHolder built the holder from this same
        // item type, by way of getItemViewType.
        PageItem item = items.get(position);
        switch(item.type) {
            case IMAGE:
                setImage((ImageViewHolder) vH, item);
                break;
            case DESCRIPTION:
                setDescription((DescriptionViewHolder) vH, item);
                break;
            case SIGN_IN_BUTTON:
                setSignInButton((ButtonViewHolder) vH, item.title);
                break;
            case SEASONS_TAB:
                setSeasonsTab((SeasonsTabViewHolder) vH, item);
                break;
            case TITLE:
            case TITLE_NO_PADDING:
                setTitle((TitleViewHolder) vH, item.title);
                break;
            case AUDIBLE:
                setAudible((AudibleViewHolder) vH, item);
                break;
            case LOAD_MORE_BUTTON:
                setLoadMoreButton((ButtonViewHolder) vH, item.title);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder vH) {
        // Starting the timer here and stopping it on detach limits the refresh loop to rows
        // attached to the window; a recycled holder restarts it with whatever item the last bind
        // set.
        if(vH instanceof AudibleViewHolder) {
            ((AudibleViewHolder)vH).startProgressTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder vH) {
        // stopProgressTimer uses the handler made in startProgressTimer, so it relies on each
        // detach following an attach of the same holder.
        if(vH instanceof AudibleViewHolder) {
            ((AudibleViewHolder)vH).stopProgressTimer();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The premium badge depends on the show's premium flag alone, unlike audible rows, which also
     * check whether the user is premium.
     */
    private void setImage(ImageViewHolder vH, PageItem item) {

        // Image
        String imageUrl = item.show.getImageUrl();
        // Only strings beginning with http, which includes https, start a Glide load with a
        // cross-fade; a null or any other value leaves the image view as it is.
        if(imageUrl != null && imageUrl.startsWith("http"))
            GlideApp.with(app)
                    .load(item.show.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vH.imgShow);

        // Premium image
        vH.imgPremium.setVisibility((item.show.isPremiumOnly) ? View.VISIBLE : View.GONE);

        vH.imgShow.setContentDescription(item.show.title);
    }

    /**
     * The listener goes on the title text, so only taps on that text reach it. The title must be
     * non-null because it is trimmed.
     */
    private void setSignInButton(ButtonViewHolder vH, String title) {

        vH.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        vH.txtTitle.setText(title.trim());
        vH.txtTitle.setOnClickListener(signInButtonListener);
    }

    /**
     * A new LinearLayoutManager is needed on every bind because a layout manager can belong to
     * only one RecyclerView, and the tab row may be bound into a different holder.
     */
    private void setSeasonsTab(SeasonsTabViewHolder vH, PageItem item) {

        Log.d("AUD setSeasonsTab()");

        vH.recSeasons.setHasFixedSize(false);
        // Nested scrolling is turned off so the inner strip does not pass its scroll events up to
        // the outer list.
        vH.recSeasons.setNestedScrollingEnabled(false);

        seasonsLayoutManager = new LinearLayoutManager(app);
        seasonsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vH.recSeasons.setLayoutManager(seasonsLayoutManager);

        seasonsAdapter = new SeasonsAdapter(item.seasonNumbers, seasonSelectedListener);
        // The current season is set before the adapter is attached, so the strip's first layout
        // already uses it.
        seasonsAdapter.setCurrentSeason(currentSeason);
        vH.recSeasons.setAdapter(seasonsAdapter);
    }

    /**
     * The share button and the description text are set in every case. The subscription block
     * appears only when login is enabled, and then exactly one of its two buttons is visible.
     */
    private void setDescription(DescriptionViewHolder vH, PageItem item) {

        // Share button
        vH.btnShare.setOnClickListener(shareShowButtonListener);
        vH.btnShare.setContentDescription(
                app.getLanguageString("access_share", "access_suffix_button"));

        // Subscriptions
        if(app.isLoginEnabled()) {
            // Show subscriptions
            vH.lytSubscription.setVisibility(View.VISIBLE);

            // Labels
            vH.txtSubscribe.setText(app.getLanguageString("show_subscribe"));
            vH.txtSubscribed.setText(app.getLanguageString("show_subscribed"));

            // Buttons
            if (SubscriptionsManager.getInstance().hasSubscription(item.show)) {
                vH.btnSubscribed.setOnClickListener(subscriptionButtonListener);
                vH.btnSubscribed.setVisibility(View.VISIBLE);
                vH.btnSubscribed.setTag(item.show);
                vH.btnSubscribed.setContentDescription(app.getLanguageString(
                        "access_unsubscribe_button", "access_suffix_button"));
                vH.btnSubscribe.setVisibility(View.GONE);
            }
            else {
                vH.btnSubscribe.setOnClickListener(subscriptionButtonListener);
                vH.btnSubscribe.setVisibility(View.VISIBLE);
                vH.btnSubscribe.setTag(item.show);
                // SRC_IN replaces the background's colors with the app color while keeping its
                // shape from the alpha channel.
                vH.btnSubscribe.getBackground().setColorFilter(app.getAppColor(), PorterDuff.Mode.SRC_IN);
                vH.btnSubscribe.setContentDescription(app.getLanguageString(
                        "access_subscribe_button", "access_suffix_button"));
                vH.btnSubscribed.setVisibility(View.GONE);
            }
        }
        else {
            // Hide subscriptions
            vH.lytSubscription.setVisibility(View.GONE);
        }

        // Description
        vH.txtShowDescription.setText(item.show.getDescription());
    }

    private void setTitle(TitleViewHolder vH, String title) {
        vH.txtTitle.setText(title.trim());
    }

    /**
     * Stores the item on the holder first so that the timer refresh works on this row's current
     * episode. It then sets the title, the play or premium icon, progress, tags and accessibility
     * text.
     */
    private void setAudible(AudibleViewHolder vH, PageItem item) {

        // The title below trims only the item's title. With episode numbers on, episode 3 titled "
        // Intro " shows as "3. Intro", which needs podcastEpisode to be non-null.
        vH.setAudible(item.audible);

        // Audible image
        vH.imgAudible.setVisibility(View.GONE);

        // Audible title
        if(showEpisodeNumbers)
            vH.txtTitle.setText(item.audible.podcastEpisode.podcastEpisodeNumber + ". " + item.audible.title.trim());
        else
            vH.txtTitle.setText(item.audible.title.trim());

        // Audible play button
        vH.imgPlay.setTag(item.audible.toAudibleOnDemandItem());
        // The play icon and the premium icon below share one listener, and each carries the
        // episode as its tag.
        vH.imgPlay.setOnClickListener(playButtonListener);

        Log.d("STATE " + item.audible.title + ": " + app.isAudiblePlaying(item.audible));

        // This is the same decision the timer refresh makes, taken now so the row is right before
        // the first tick. A non-premium user on a premium-only episode sees the premium icon;
        // anyone else sees play or pause according to current playback.
        if(!app.isUserPremium() && item.audible.isPremiumOnly) {
            // Hide play button
            vH.imgPlay.setVisibility(View.GONE);
            vH.imgPlayBackground.setVisibility(View.GONE);

            // Show premium icon
            vH.imgPremium.setVisibility(View.VISIBLE);
        }
        else {
            // Show play button
            vH.imgPlay.setVisibility(View.VISIBLE);
            vH.imgPlayBackground.setVisibility(View.VISIBLE);

            // Hide premium icon
            vH.imgPremium.setVisibility(View.GONE);

            if (app.isAudiblePlaying(item.audible))
                vH.imgPlay.setImageResource(R.drawable.pause_small);
            else
                vH.imgPlay.setImageResource(R.drawable.play_small);
        }

        // Premium button
        vH.imgPremium.setTag(item.audible.toAudibleOnDemandItem());
        vH.imgPremium.setOnClickListener(playButtonListener);

        // Progress and audible button
        OnDemandProgress.setOnDemandProgress(vH.txtInfo, vH.prgListen,
                item.audible.toAudibleOnDemandItem());
        // Taps on lytButton go to the audible listener, with the on-demand item as the tag.
        vH.lytButton.setOnClickListener(audibleButtonListener);
        vH.lytButton.setTag(item.audible.toAudibleOnDemandItem());

        // Accessibility
        String s;
        // #TITLE# in the language string is replaced by the episode title; for a title of Intro, a
        // pattern such as "Open #TITLE#" becomes "Open Intro".
        s = app.getLanguageString("access_audibles_audible_button", "access_suffix_button")
                .replace("#TITLE#", item.audible.title);
        vH.lytButton.setContentDescription(s);

        // Accessibility
        if(app.isAudiblePlaying(item.audible)) {
            s = app.getLanguageString("access_audibles_pause_button")
                    .replace("#TITLE#", item.audible.title);
            vH.imgPlay.setContentDescription(s);
            vH.imgPremium.setContentDescription(s);
        }
        else {
            s = app.getLanguageString("access_audibles_play_button")
                    .replace("#TITLE#", item.audible.title);
            vH.imgPlay.setContentDescription(s);
            vH.imgPremium.setContentDescription(s);
        }
    }

    /**
     * Works like the sign-in button but with the load-more listener; the title must be non-null.
     */
    private void setLoadMoreButton(ButtonViewHolder vH, String title) {

        vH.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        vH.txtTitle.setText(title.trim());
        vH.txtTitle.setOnClickListener(loadMoreButtonListener);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imgShow;
        ImageView imgPremium;

        public ImageViewHolder(@NonNull View v) {
            super(v);

            imgShow = (ImageView)v.findViewById(R.id.imgShow);
            imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
        }
    }

    public static class DescriptionViewHolder extends RecyclerView.ViewHolder {

        FrameLayout lytSubscription;
        RelativeLayout btnSubscribe;
        RelativeLayout btnSubscribed;
        FrameLayout btnShare;
        TextView txtSubscribe;
        TextView txtSubscribed;
        TextView txtShowDescription;

        public DescriptionViewHolder(@NonNull View v) {
            super(v);

            btnShare = (FrameLayout)v.findViewById(R.id.btnShare);
            lytSubscription = (FrameLayout)v.findViewById(R.id.lytSubscription);
            btnSubscribe = (RelativeLayout) v.findViewById(R.id.btnSubscribe);
            btnSubscribed = (RelativeLayout) v.findViewById(R.id.btnSubscribed);
            txtSubscribe = (TextView)v.findViewById(R.id.txtSubscribe);
            txtSubscribed = (TextView)v.findViewById(R.id.txtSubscribed);
            txtShowDescription = (TextView)v.findViewById(R.id.txtShowDescription);
        }
    }

    /**
     * Shared by sign-in and load-more rows; the root view itself is the CardView whose background
     * the bind methods color.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ButtonViewHolder(@NonNull View v) {
            super(v);

            lytRow = (CardView)v;
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Wraps the horizontal season strip, which receives a new layout manager and adapter on every
     * bind.
     */
    public static class SeasonsTabViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recSeasons;

        public SeasonsTabViewHolder(@NonNull View v) {
            super(v);

            recSeasons = (RecyclerView)v.findViewById(R.id.recSeasons);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(@NonNull View v) {
            super(v);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle;

        public TitleViewHolder(@NonNull View v) {
            super(v);

            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        }
    }

    /**
     * Row holder for AudibleItem episodes, with the same timer cycle as the top-level class.
     * startProgressTimer gets the application, creates a Handler, tints the bar and refreshes;
     * each refresh reposts the shared Runnable after 1000 ms until stopProgressTimer removes the
     * pending posts. Unlike that class, it also finds txtShow and converts the item to an
     * on-demand item on each tick.
     */
    public static class AudibleViewHolder extends RecyclerView.ViewHolder {

        ListenMainApplication app = null;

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
         * Replaced on each bind through setAudible, so the timer always reads the most recently
         * bound episode.
         */
        AudibleItem audible = null;
        Handler handler = null;
        /**
         * A single instance, so removeCallbacks can cancel every pending post of it.
         */
        private Runnable progressTimer = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        public AudibleViewHolder(@NonNull View v) {
            super(v);

            lytRow = (RelativeLayout)v;
            imgAudible = (ImageView)v.findViewById(R.id.imgAudible);
            imgPlayBackground = v.findViewById(R.id.imgPlayBackground);
            imgPlay = (ImageView)v.findViewById(R.id.imgPlay);
            imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtShow = (TextView)v.findViewById(R.id.txtShow);
            txtInfo = (TextView)v.findViewById(R.id.txtInfo);
            prgListen = (ProgressBar)v.findViewById(R.id.prgListen);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }

        public void setAudible(AudibleItem audible) {
            this.audible = audible;
        }

        public void startProgressTimer() {

            app = ListenMainApplication.getInstance();
            // new Handler() binds to the calling thread's Looper, here the thread that attaches
            // the view, so refresh ticks run on that same thread.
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

            // View changes need both the application and an item; the reschedule below runs either
            // way.
            if(app != null && audible != null) {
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

                // The item is converted on every tick because OnDemandProgress takes the on-demand
                // form.
                OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible.toAudibleOnDemandItem());
            }

            handler.postDelayed(progressTimer, 1000);
        }
    }
}
