/*
 * Shows saved on-demand items as a diffed list of audible rows, a sort row and dividers. Whether
 * the items are bookmarks, handled by BookmarkManager, or ListeningManager entries depends on
 * setBookmarks. Lists arrive through ListAdapter with MyListDiffCallback, and after each committed
 * list the view scrolls back to the top. deleteItem removes the item through the chosen manager,
 * stops the item if it is playing, and offers an undo snackbar that adds it back through the same
 * manager. The RecyclerView reference, kept between attach and detach, serves both the scroll and
 * the snackbar anchor.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.MyListDiffCallback;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.utils.Log;

import java.util.List;

public class MyListAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

    private ListenMainApplication app;
    /**
     * Chooses the manager for both delete and undo. If it changes between a delete and its undo,
     * the item is added back through the other manager.
     */
    private boolean isBookmarks = false;
    private View.OnClickListener audibleButtonListener, playButtonListener, optionsButtonListener, sortButtonListener;
    private RecyclerView recItems;
    /**
     * Only the latest deletion is kept, so after two deletes an undo restores only the second.
     */
    private PageItem recentlyDeletedItem = null;

    public MyListAdapter() {
        super(new MyListDiffCallback());
        this.app = ListenMainApplication.getInstance();
    }

    public void setAudibleButtonListener(View.OnClickListener listener) { audibleButtonListener = listener; }
    public void setPlayButtonListener(View.OnClickListener listener) { playButtonListener = listener; }
    public void setOptionsButtonListener(View.OnClickListener listener) { optionsButtonListener = listener; }
    public void setSortButtonListener(View.OnClickListener listener) { sortButtonListener = listener; }

    public void setBookmarks(boolean isBookmarks) { this.isBookmarks = isBookmarks; }

    /**
     * When attached, waits 1000 ms after a list is committed and then smooth-scrolls to position
     * 0. The inner null check covers detachment during that delay.
     */
    @Override
    public void onCurrentListChanged(@NonNull List<PageItem> previousList, @NonNull List<PageItem> currentList) {

        // Not attached to a RecyclerView yet
        if (recItems == null) {
            return;
        }
        recItems.postDelayed(new Runnable() {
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

        // Audible
        if (viewType == PageItemType.AUDIBLE.getValue()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_audible, parent, false);
            return new AudibleViewHolder(view);

            // Sort
        } else if (viewType == PageItemType.SORT.getValue()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sort, parent, false);
            return new SortViewHolder(view);

            // Divider
        } else if (viewType == PageItemType.DIVIDER.getValue()) {
            // Divider rows are inflated here and never bound afterwards.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_divider, parent, false);
            return new AudibleDividerViewHolder(view);

        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Items of any type other than AUDIBLE or SORT, dividers included, fall through both
        // checks and stay as inflated.
        final PageItem item = getItem(position);

        if (item.type == PageItemType.AUDIBLE) {
            setAudible(((AudibleViewHolder) holder), item);

        } else if (item.type == PageItemType.SORT) {
            setSort((SortViewHolder) holder, item);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Calls startProgressTimer on attach and stopProgressTimer on detach, so each shown
        // audible row gets one matching pair.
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

    @Override
    public int getItemViewType(int position) {
        // The PageItem type value is the view type, so it must match one of the values checked in
        // onCreateViewHolder.
        return getItem(position).type.getValue();
    }

    /**
     * Binds the cover, title and play state for every audible item, and then styles the row by
     * expiry. Unlike the continue-listening rows, the play and premium controls are set up before
     * the expiry check, so expired rows still get them.
     */
    private void setAudible(AudibleViewHolder holder, PageItem pageItem) {
        final AudibleOnDemandItem audible = pageItem.onDemand;

        // Centre-crop runs before the 16 px rounding, so the rounded corners sit on the cropped
        // image.
        GlideApp.with(app).load(audible.imageUrl)
                .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgAudible);
        holder.txtTitle.setText(audible.title.trim());

        holder.setAudible(audible);

        // Play button states
        holder.imgPlay.setTag(audible);
        holder.imgPlay.setOnClickListener(playButtonListener);
        Log.d("STATE "+ audible.title +": "+ app.isAudiblePlaying(audible));
        // For a non-premium user, a premium-only item swaps the play button and its background for
        // the premium badge. Otherwise the icon is pause while this item plays and play when it
        // does not.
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

        ColorMatrix cm = new ColorMatrix();
        // Expired rows show a grayscale cover and zero progress, and lose their info text and the
        // row button's listener, tag and description. A recycled row therefore cannot keep the
        // click target of the item it showed before.
        if (audible.isExpired()) {
            int color = app.getResources().getColor(R.color.grey_777);
            holder.txtTitle.setTextColor(color);
            holder.txtInfo.setTextColor(color);
            cm.setSaturation(0);
            holder.prgListen.setProgress(0);
            holder.txtInfo.setText("");
            holder.lytButton.setOnClickListener(null);
            holder.lytButton.setTag(null);
            holder.lytButton.setContentDescription(null);
        } else {
            int color = app.getResources().getColor(R.color.grey_555);
            holder.txtTitle.setTextColor(color);
            holder.txtInfo.setTextColor(color);
            cm.setSaturation(1);

            Log.d("STATE "+ audible.title +": "+ app.isAudiblePlaying(audible));

            // OnDemandProgress fills the info text and progress bar for items that have not
            // expired.
            OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, audible);

            // Button
            holder.lytButton.setOnClickListener(audibleButtonListener);
            holder.lytButton.setTag(audible);
            // #TITLE# in the language string is replaced by the untrimmed title.
            String buttonDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button")
                    .replace("#TITLE#", audible.title);
            holder.lytButton.setContentDescription(buttonDescription);
        }
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        holder.imgAudible.setColorFilter(cf);
    }

    /**
     * The sort row's text is the language string whose key is the item's title, and tapping
     * anywhere on the row calls sortButtonListener.
     */
    private void setSort(SortViewHolder holder, PageItem item) {
        holder.lytRow.setOnClickListener(sortButtonListener);
        holder.lytRow.setContentDescription(app.getLanguageString("sort_title"));
        holder.txtSort.setText(app.getLanguageString(item.title));
    }



    /**
     * View Holders
     **/

    public static class SortViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtSort;
        public SortViewHolder(View v) {
            super(v);
            lytRow  = (RelativeLayout)v;
            txtSort = (TextView)v.findViewById(R.id.txtSort);
        }
    }


    /**
     * Delete Item
     **/

    public void deleteItem(int position) {
        if (position >= 0) {

            // The item is read from the list ListAdapter last committed, which is the list the
            // position refers to.
            recentlyDeletedItem = getCurrentList().get(position);
            if (isBookmarks) {
                BookmarkManager.getInstance().deleteBookmarkAudible(recentlyDeletedItem.onDemand.id);
            } else {
                ListeningManager.getInstance().deleteAudible(recentlyDeletedItem.onDemand.id);
            }

            // Playback is stopped only when the deleted item is the selected one and it is playing
            // and not paused. A paused selected item is left as it is.
            if (app.isOnDemandSelected(recentlyDeletedItem.onDemand)) {
                if (app.isOnDemandPlaying() && !app.isOnDemandPaused()) {
                    app.stopOnDemand();
                }
            }

            showUndoSnackbar();

        } else {
            android.util.Log.e("MYL", "position: "+position);
        }
    }

    private void showUndoSnackbar() {
        // The snackbar is anchored on recItems, so deleteItem is meant to run while the adapter is
        // attached.
        Snackbar snackbar = Snackbar.make(recItems, app.getLanguageString("my_list_undo_info"), Snackbar.LENGTH_LONG);
        // The undo action re-adds recentlyDeletedItem, read when the action is tapped rather than
        // when the snackbar was shown.
        snackbar.setAction(app.getLanguageString("my_list_undo_button"), v -> undoDelete());
        snackbar.setActionTextColor(app.getAppColor());
        snackbar.show();
    }

    /**
     * Adds the stored onDemand object back through the manager that isBookmarks selects. The
     * adapter's own list changes only when a new list is submitted.
     */
    private void undoDelete() {
        if (isBookmarks) {
            BookmarkManager.getInstance().addBookmarkAudible(recentlyDeletedItem.onDemand);
        } else {
            ListeningManager.getInstance().addAudible(recentlyDeletedItem.onDemand);
        }
    }
}
