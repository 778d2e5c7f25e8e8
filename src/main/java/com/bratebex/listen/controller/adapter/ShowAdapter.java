/*
 * Builds a mixed vertical page from a list of PageItem. Each item's type value is also the
 * RecyclerView view type: onCreateViewHolder maps it to a layout and holder class, and
 * onBindViewHolder switches on the same type to fill that holder. Title, sign-in, show and podcast
 * rows are filled directly. The highlighted-list types instead embed a horizontal RecyclerView
 * driven by a ShowHighlightedAdapter, which gets the same show click listener. Two static fields
 * share state across every instance: a flag that plays a scroll hint once, and the nested list's
 * accumulated horizontal offset, which lets a rebound row return to where it was.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    /**
     * Static, so it is shared by all ShowAdapter instances. Once the first highlighted list clears
     * it, no later adapter plays the hint while the class stays loaded.
     */
    private static boolean showHighlightedAnim = true;

    // Horizontal scroll offset of the highlighted list, restored when the row is rebound
    private static int mScrollX = 0;

    /**
     * One listener serves show, highlighted show and podcast rows, and it is also passed to each
     * nested ShowHighlightedAdapter. Each bound PageItem is set as the button's tag.
     */
    private View.OnClickListener showButtonListener;
    public void setShowButtonListener(View.OnClickListener listener) { this.showButtonListener = listener; }

    private View.OnClickListener signInButtonListener;
    public void setSignInButtonListener(View.OnClickListener listener) { this.signInButtonListener = listener; }

    /**
     * There is a single instance per adapter, attached to every nested list it binds, so scrolls
     * in all of them add into the one static total. Example: scrolling right by 300 and then left
     * by 350 would give -50, which is clamped to 0.
     */
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrollX += dx;
            if (mScrollX < 0) mScrollX = 0;
        }
    };

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;

        public TitleViewHolder(View v) {
            super(v);

            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        }
    }

    public static class SignInViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;

        TextView txtTitle;
        FrameLayout lytButton;

        public SignInViewHolder(View v) {
            super(v);
            this.lytRow = (CardView) v;

            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            this.lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class ShowViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;

        ImageView imgShowBack;
        ImageView imgShow;
        ImageView imgPremium;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowViewHolder(View v) {
            super(v);
            this.lytRow = (CardView) v;

            this.imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            this.imgShow = (ImageView) v.findViewById(R.id.imgShow);
            this.imgPremium = (ImageView) v.findViewById(R.id.imgPremium);
            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            this.lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;

        ImageView imgShowBack;
        ImageView imgShow;
        ImageView imgPremium;
        ImageView imgPremiumTitle;
        TextView txtTitle;
        TextView txtDescription;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View v) {
            super(v);
            this.lytRow = (CardView) v;

            this.imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            this.imgShow = (ImageView) v.findViewById(R.id.imgShow);
            this.imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
            this.imgPremiumTitle = (ImageView) v.findViewById(R.id.imgPremiumTitle);
            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            this.txtDescription = (TextView) v.findViewById(R.id.txtDescription);
            this.lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        /**
         * Created once per holder and reused on every rebind, so each holder's nested RecyclerView
         * keeps its own horizontal layout manager.
         */
        SpeedLinearLayoutManager highlightedItemsLayoutManager;
        ShowHighlightedAdapter showHighlightedAdapter;

        public ShowHighlightedListViewHolder(View v) {
            super(v);

            this.recItems = (RecyclerView)v.findViewById(R.id.recItems);

            // Built with the application context rather than the parent's context.
            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        }
    }

    public static class PodcastViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;

        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public PodcastViewHolder(View v) {
            super(v);
            this.lytRow = (CardView) v;

            this.imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            this.imgShow = (ImageView) v.findViewById(R.id.imgShow);
            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            this.lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public ShowAdapter(ArrayList<PageItem> items) {
        this.items = items;
        this.app = ListenMainApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Several types share resources. TITLE_LARGE and TITLE_NO_PADDING inflate the same layout.
        // PODCAST and PODCAST_HIGHLIGHTED both use row_podcast. PODCAST_HIGHLIGHTED_LIST reuses
        // the show highlighted-list layout and holder.
        if (viewType == PageItemType.TITLE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(view);
        }
        else if (viewType == PageItemType.TITLE_LARGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title_no_padding, parent, false);
            return new TitleViewHolder(view);
        }
        else if (viewType == PageItemType.TITLE_NO_PADDING.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title_no_padding, parent, false);
            return new TitleViewHolder(view);
        }
        else if (viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_sign_in, parent, false);
            return new SignInViewHolder(view);
        }
        else if (viewType == PageItemType.SHOW.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show, parent, false);
            return new ShowViewHolder(view);
        }
        else if (viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted, parent, false);
            return new ShowHighlightedViewHolder(view);
        }
        else if (viewType == PageItemType.SHOW_HIGHLIGHTED_LIST.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(view);
        }
        else if (viewType == PageItemType.PODCAST.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(view);
        }
        else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(view);
        }
        else if (viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        PageItem item = items.get(position);
        // The casts depend on the holder class that onCreateViewHolder made for the same type. For
        // example, PODCAST_HIGHLIGHTED was given a PodcastViewHolder, so the two mappings must be
        // changed together.
        switch (item.type) {
            case TITLE:
            case TITLE_LARGE:
            case TITLE_NO_PADDING:
                setTitle((TitleViewHolder) vH, item);
                break;
            case SIGN_IN_BUTTON:
                setSignInButton((SignInViewHolder) vH, item.title);
                break;
            case SHOW:
                setShow((ShowViewHolder) vH, item);
                break;
            case SHOW_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) vH, item);
                break;
            case SHOW_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) vH, item);
                break;
            case PODCAST:
            case PODCAST_HIGHLIGHTED:
                setPodcast((PodcastViewHolder)vH, item);
                break;
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) vH, item);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's value is the view type, so items of the same type share recycled holders.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Exposes an item's column field by position for code outside the adapter. The adapter itself
     * never reads it.
     */
    public int getItemColumn(int position) {
        return items.get(position).column;
    }

    private void setTitle(TitleViewHolder vH, PageItem item) {
        vH.txtTitle.setText(item.title);
    }

    private void setSignInButton(SignInViewHolder vH, String title) {
        // The background colour is read from the application on every bind, so a changed app
        // colour appears when the row is next rebound.
        vH.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());

        vH.txtTitle.setText(title.trim());
        // The click listener goes on the title text, not on lytButton.
        vH.txtTitle.setOnClickListener(signInButtonListener);
    }

    private void setShow(ShowViewHolder vH, PageItem item) {
        String url = item.show.getImageUrl();
        // When there is no URL, both image views are cleared so a recycled holder does not keep an
        // earlier show's artwork.
        if (url != null) {
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        }
        else {
            GlideApp.with(app).clear(vH.imgShow);
            GlideApp.with(app).clear(vH.imgShowBack);
        }
        vH.txtTitle.setText(item.show.getTitle());
        // getDimension returns pixel values for the shadow radius and offsets, already scaled for
        // the device density.
        vH.txtTitle.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));

        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        // The show title serves as the transition name for the back image, which pairs it with the
        // matching view in a shared-element transition.
        vH.imgShowBack.setTransitionName(item.show.getTitle());
        // The badge here depends only on the show being premium-only, not on whether the user is
        // premium.
        vH.imgPremium.setVisibility(item.show.isPremiumOnly? View.VISIBLE : View.GONE);

        // The accessibility text is built from the two language keys, with the #SHOW# placeholder
        // replaced by the show title.
        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }

    private void setShowHighlighted(ShowHighlightedViewHolder vH, PageItem item) {
        String url = item.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        }
        vH.txtTitle.setText(item.show.getTitle());
        vH.txtDescription.setText(item.show.getDescription());

        // Once laid out, shorten the description when the title wraps onto two lines
        final ShowHighlightedViewHolder final_vH = vH;
        vH.txtTitle.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this check until after layout; before that, getLineCount can
                // still be 0. Exactly two title lines allow two description lines, and any other
                // count, including one or three or more, allows three.
                if (final_vH.txtTitle.getLineCount() == 2) {
                    final_vH.txtDescription.setMaxLines(2);
                }
                else {
                    final_vH.txtDescription.setMaxLines(3);
                }
            }
        });

        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        vH.imgShowBack.setTransitionName(item.show.getTitle());
        // For premium-only shows the two badges are exclusive: a non-premium user sees
        // imgPremiumTitle and a premium user sees imgPremium. A show that is not premium-only
        // hides both.
        vH.imgPremiumTitle.setVisibility(item.show.isPremiumOnly && !app.isUserPremium() ? View.VISIBLE : View.GONE);
        vH.imgPremium.setVisibility(item.show.isPremiumOnly && app.isUserPremium() ? View.VISIBLE : View.GONE);

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }

    private void setPodcast(PodcastViewHolder vH, PageItem item) {
        String url = item.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        }

        // The visible text is the highlighted title, while the transition name and the
        // accessibility text use the plain title.
        vH.txtTitle.setText(item.show.getHighlightedTitle());
        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        vH.imgShowBack.setTransitionName(item.show.getTitle());

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }

    private void setShowHighlightedList(final ShowHighlightedListViewHolder vH, PageItem item) {
        // Nested scrolling is turned off so the horizontal list does not take part in the parent's
        // vertical nested scrolling.
        vH.recItems.setHasFixedSize(true);
        vH.recItems.setNestedScrollingEnabled(false);
        vH.recItems.setLayoutManager(vH.highlightedItemsLayoutManager);
        // setOnScrollListener replaces any earlier listener, so the shared total listener is the
        // only one reporting this list's scrolls.
        vH.recItems.setOnScrollListener(mTotalScrollListener);

        // A fresh nested adapter is built on every bind from the item's highlightedItems, so a
        // recycled holder never shows the previous item's list.
        vH.showHighlightedAdapter = new ShowHighlightedAdapter(item.highlightedItems);
        vH.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        vH.recItems.setAdapter(vH.showHighlightedAdapter);

        if (showHighlightedAnim) {
            // First display only: start one item in, then scroll back as a hint that the list scrolls
            vH.highlightedItemsLayoutManager.scrollToPosition(1);
            showHighlightedAnim = false;
            vH.recItems.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vH.recItems.smoothScrollToPosition(0);
                }
            }, 1000);
        }
        else {
            vH.recItems.post(new Runnable() {
                @Override
                public void run() {
                    // The total is read and zeroed before scrollBy, because scrollBy fires
                    // onScrolled, which adds dx back. Example: a total of 420 is set to 0,
                    // scrollBy(420) runs, and the listener restores it to 420. If the list can
                    // only move 200, the total becomes 200.
                    int dx = mScrollX;
                    mScrollX = 0;
                    vH.recItems.scrollBy(dx, 0);
                }
            });
        }
    }
}
