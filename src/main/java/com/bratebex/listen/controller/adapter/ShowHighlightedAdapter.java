/*
 * Adapter for the horizontal list embedded in highlighted-list rows. Each PageItem's type value is
 * the view type, which creates a small show card, a small podcast card, or an empty divider
 * holder. Show and podcast cards are bound the same way: the highlighted image goes into both
 * image views, the highlighted title is shown, the shared click listener is attached with the item
 * as tag, and accessibility text is set. Dividers are left unbound. The click listener comes from
 * the enclosing adapter and is read at bind time, so it must be set before the list is attached.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ShowHighlightedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference. The enclosing adapter passes the parent item's highlightedItems here.
     */
    private ArrayList<PageItem> items;
    private ListenMainApplication app;

    private View.OnClickListener showButtonListener;
    public void setShowButtonListener(View.OnClickListener listener) { this.showButtonListener = listener; }

    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lytRow;

        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View v) {
            super(v);
            // The root cast here needs a LinearLayout, while the podcast holder needs a CardView.
            // Each small layout's root must match its holder.
            this.lytRow = (LinearLayout) v;

            this.imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            this.imgShow = (ImageView) v.findViewById(R.id.imgShow);
            this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            this.lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Holds no views. Its type falls to the default branch in onBindViewHolder, so nothing is ever
     * bound to it.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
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

    public ShowHighlightedAdapter(ArrayList<PageItem> items) {
        this.items = items;
        this.app = ListenMainApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Only these three type values get a holder.
        if (viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_small, parent, false);
            return new ShowHighlightedViewHolder(view);
        }
        else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast_small, parent, false);
            return new PodcastViewHolder(view);
        }
        else if (viewType == PageItemType.SHOW_HIGHLIGHTED_DIVIDER.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_divider, parent, false);
            return new ShowHighlightedAdapter.DividerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        PageItem item = items.get(position);
        // SHOW_HIGHLIGHTED_DIVIDER reaches the default branch and needs no data.
        switch (item.type) {
            case SHOW_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) vH, item);
                break;
            case PODCAST_HIGHLIGHTED:
                setPodcast((PodcastViewHolder)vH, item);
                break;
            default:
                break;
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

    private void setShowHighlighted(ShowHighlightedViewHolder vH, PageItem item) {
        String url = item.show.getHighlightedImageUrl();
        if (url != null) {
            // The same URL feeds both the foreground and background images, each with a
            // cross-fade.
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        }

        vH.txtTitle.setText(item.show.getHighlightedTitle());
        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        // The card shows the highlighted title, but the transition name uses the plain title so it
        // can pair with views named the same way elsewhere.
        vH.imgShowBack.setTransitionName(item.show.getTitle());

        // The accessibility text uses the plain title substituted into the #SHOW# placeholder of
        // the language string from the two keys.
        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }

    /**
     * Binds exactly like setShowHighlighted; only the holder class differs, to match the
     * row_podcast_small layout's CardView root.
     */
    private void setPodcast(PodcastViewHolder vH, PageItem item) {
        String url = item.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        }

        vH.txtTitle.setText(item.show.getHighlightedTitle());
        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        vH.imgShowBack.setTransitionName(item.show.getTitle());

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }
}
