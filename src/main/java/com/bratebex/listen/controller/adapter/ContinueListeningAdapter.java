/*
 * Shows a list of on-demand audio items, one row layout per item, and scrolls back to the first
 * row after each new list is committed. Lists are submitted through ListAdapter, which diffs them
 * with AudibleDiffCallback. The adapter holds its RecyclerView only between attach and detach, and
 * that reference gates the delayed scroll. Each row's play view, premium badge and main button
 * carry the item as their view tag and share listeners set from outside, so the listeners should
 * be set before rows are bound.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.utils.AudibleDiffCallback;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

import java.util.List;

/**
 * Every position reports view type 0, so a single holder class serves all rows.
 */
public class ContinueListeningAdapter extends ListAdapter<AudibleOnDemandItem, RecyclerView.ViewHolder> {

    /**
     * The application singleton supplies the Glide context, colours, language strings, premium
     * status and play state used while binding.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();
    private static final int AUDIBLE_TYPE = 0;
    private View.OnClickListener audibleButtonListener, playButtonListener;
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; while it is null
     * no scroll is attempted.
     */
    private RecyclerView recItems;

    public ContinueListeningAdapter() {
        super(new AudibleDiffCallback());
    }

    public void setAudibleButtonListener(View.OnClickListener listener) {
        audibleButtonListener = listener;
    }

    public void setPlayButtonListener(View.OnClickListener listener) {
        playButtonListener = listener;
    }

    /**
     * Runs after ListAdapter commits a submitted list. When attached, it waits 1000 ms and then
     * smooth-scrolls to position 0.
     */
    @Override
    public void onCurrentListChanged(@NonNull List<AudibleOnDemandItem> previousList, @NonNull List<AudibleOnDemandItem> currentList) {

        // Not attached to a RecyclerView yet
        if (recItems == null) {
            return;
        }
        recItems.postDelayed(new Runnable() {
            public void run() {
                // The adapter may have been detached during the one-second delay, so the reference
                // is checked again before it is used.
                if (recItems != null) {
                    // LayoutManager.smoothScrollToPosition takes a State argument, and a new empty
                    // State is passed here.
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
                }
            }
        }, 1000);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only ever returns AUDIBLE_TYPE, so this branch covers every row.
        if (viewType == AUDIBLE_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_continue_listening_audible, parent, false);
            return new AudibleViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case AUDIBLE_TYPE:
                final AudibleOnDemandItem contItem = getItem(position);
                setAudible((AudibleViewHolder) holder, contItem);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return AUDIBLE_TYPE;
    }

    /**
     * Calls startProgressTimer when a row enters the window and stopProgressTimer in
     * onViewDetachedFromWindow, pairing the two calls for each time a row is shown.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).startProgressTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).stopProgressTimer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    /**
     * Loads the cover, sets the title, hands the item to the holder, then styles the row by
     * expiry. Expired items get a grayscale cover, grey_777 text and zero progress. Other items
     * get full colour, grey_555 text, the play or premium control, progress text and an accessible
     * main button.
     */
    private void setAudible(AudibleViewHolder holder, AudibleOnDemandItem audible) {
        // The cover is centre-cropped first and then rounded with a 16 px radius, so the corners
        // fall on the cropped bounds. Loading through the application object ties the request to
        // the application rather than to a screen.
        GlideApp.with(app).load(audible.imageUrl)
                .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgAudible);
        holder.txtTitle.setText(audible.title.trim());

        holder.setAudible(audible);

        // Saturation 0 turns the cover grayscale and 1 leaves its colours unchanged. The filter is
        // applied after both branches, replacing whatever a recycled row had.
        ColorMatrix cm = new ColorMatrix();
        if (audible.isExpired()) {
            int color = app.getResources().getColor(R.color.grey_777);
            holder.txtTitle.setTextColor(color);
            holder.txtInfo.setTextColor(color);
            cm.setSaturation(0);
            holder.prgListen.setProgress(0);
        } else {
            int color = app.getResources().getColor(R.color.grey_555);
            holder.txtTitle.setTextColor(color);
            holder.txtInfo.setTextColor(color);
            cm.setSaturation(1);

            Log.d("STATE "+ audible.title +": "+ app.isAudiblePlaying(audible));
            // The play and premium views are both tagged with the item and both use
            // playButtonListener, so the listener reads the item from whichever view was clicked.
            holder.imgPlay.setTag(audible);
            holder.imgPlay.setOnClickListener(playButtonListener);
            Log.d("STATE "+ audible.title +": "+ app.isAudiblePlaying(audible));
            // For a non-premium user, a premium-only item hides the play button and its background
            // and shows the premium badge. Otherwise the icon is pause while this item is playing
            // and play when it is not.
            if (!app.isUserPremium() && audible.isPremiumOnly) {
                holder.imgPlay.setVisibility(View.GONE);
                holder.imgPlayBackground.setVisibility(View.GONE);
                holder.imgPremium.setVisibility(View.VISIBLE);
            } else {
                holder.imgPlay.setVisibility(View.VISIBLE);
                holder.imgPlayBackground.setVisibility(View.VISIBLE);
                holder.imgPremium.setVisibility(View.GONE);
                if (app.isAudiblePlaying(audible)) {
                    holder.imgPlay.setImageResource(R.drawable.pause_small);
                } else {
                    holder.imgPlay.setImageResource(R.drawable.play_small);
                }
            }
            holder.imgPremium.setTag(audible);
            holder.imgPremium.setOnClickListener(playButtonListener);
            
            // OnDemandProgress fills both the info text and the progress bar for this item.
            OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, audible);

            // Button
            holder.lytButton.setOnClickListener(audibleButtonListener);
            holder.lytButton.setTag(audible);
            // The accessibility text is a language string in which #TITLE# is replaced by the
            // untrimmed title.
            String buttonDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button")
                    .replace("#TITLE#", audible.title);
            holder.lytButton.setContentDescription(buttonDescription);
        }
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        holder.imgAudible.setColorFilter(cf);
    }
}
