/*
 * A ListAdapter for the subscriptions screen, showing a sort row and one row per subscribed show,
 * with updates computed by PageItemDiffCallback. Deleting a row removes the subscription through
 * SubscriptionsManager and shows an undo snackbar that re-adds it. The adapter's list is not
 * edited here, so rows change only when a new list is submitted. After each list change the view
 * scrolls back to the top after one second. Each show row's new-episode timer starts and stops as
 * the row attaches and detaches.
 */
package com.bratebex.listen.controller.adapter;

import android.util.Log;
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
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class SubscriptionsAllAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

    /**
     * Set in onAttachedToRecyclerView and cleared on detach. It is used for the delayed scroll and
     * as the snackbar anchor.
     */
    private RecyclerView recItems;

    private View.OnClickListener showButtonListener;
    private View.OnClickListener sortButtonListener;

    public void setShowButtonListener(View.OnClickListener listener) { this.showButtonListener = listener; }
    public void setSortButtonListener(View.OnClickListener listener) { this.sortButtonListener = listener; }

    /**
     * Only the most recent deletion is remembered, so a second delete before undo replaces it and
     * undo restores only the latest show.
     */
    private PageItem recentlyDeletedItem = null;
    /**
     * The tag is the PageItem set in setShow. indexOf finds it by equals in the current list, and
     * returns -1 if the item is gone, which deleteItem logs as an error.
     */
    private View.OnClickListener onDeleteButtonListener = view -> {
        PageItem pageItem = (PageItem)view.getTag();
        Log.d("SUB", "onDeleteButtonListener()");
        Log.d("SUB", "pageItem: " + pageItem.toString());
        deleteItem(getCurrentList().indexOf(pageItem));
    };

    private ListenMainApplication app;

    public SubscriptionsAllAdapter() {
        super(new PageItemDiffCallback());
        app = ListenMainApplication.getInstance();
    }

    /**
     * This runs after each submitted list is applied. The one-second delay lets the diff
     * animations settle, and the null check inside covers the adapter detaching during that delay.
     */
    @Override
    public void onCurrentListChanged(@NonNull List<PageItem> previousList, @NonNull List<PageItem> currentList) {
        recItems.postDelayed(new Runnable() {
            @Override public void run() {
                if (recItems != null) {
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
                }
            }
        }, 1000);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // SHOW and SORT items get separate layouts and holders, matching the types returned by
        // getItemViewType.
        if (viewType == PageItemType.SHOW.getValue()) {
            View rowSubscription = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription, parent, false);
            return new SubscriptionViewHolder(rowSubscription);
        }
        if (viewType == PageItemType.SORT.getValue()) {
            View rowSort = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sort, parent, false);
            return new SortViewHolder(rowSort);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PageItem item = getItem(position);
        if (item.type == PageItemType.SHOW) {
            setShow((SubscriptionViewHolder)holder, item);
        } else if (item.type == PageItemType.SORT) {
            setSort((SortViewHolder)holder, item);
        }
    }

    /**
     * Timers run only while a row is on screen, so off-screen recycled holders stop polling.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof SubscriptionViewHolder) {
            ((SubscriptionViewHolder) holder).startNewActivityTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof SubscriptionViewHolder) {
            ((SubscriptionViewHolder) holder).stopNewActivityTimer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.getValue();
    }

    /**
     * Giving the holder its show lets the timer check the same show. The badge is set right away
     * so it is correct before the first poll.
     */
    private void setShow(SubscriptionViewHolder holder, PageItem item) {

        // show logo
        GlideApp.with(app)
                .load(item.show.getHighlightedImageUrl())
                .transform(new MultiTransformation<>(new CircleCrop()))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgShow);
        holder.txtTitle.setText(item.show.title.trim());

        holder.setShow(item.show);

        if (app.showsFeed.hasShowNewEpisodes(item.show)) {
            holder.imgNewActivity.setVisibility(View.VISIBLE);
        } else {
            holder.imgNewActivity.setVisibility(View.GONE);
        }

        // The delete button is wired only when the layout has one. Its tag is the PageItem, while
        // the row button below is tagged with the ShowItem.
        if (holder.btnDelete != null) {
            holder.btnDelete.setOnClickListener(onDeleteButtonListener);
            holder.btnDelete.setTag(item);

            String access = app.getLanguageString("access_subscriptions_delete_button");
            access = access.replace("#SHOW#", item.show.getTitle());
            holder.btnDelete.setContentDescription(access);
        }

        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item.show);

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button");
        access = access.replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(access);
    }

    private void setSort(SortViewHolder holder, PageItem item) {

        holder.lytRow.setOnClickListener(sortButtonListener);
        holder.lytRow.setContentDescription(app.getLanguageString("sort_title"));
        // item.title is used as a language key, so the sort label is localized through the app.
        holder.txtSort.setText(app.getLanguageString(item.title));
    }

    /**
     * The position comes from indexOf in the current list, and negative positions are only logged.
     * Removal goes through SubscriptionsManager, so this list changes only when a new one is
     * submitted.
     */
    public void deleteItem(int position) {
        if (position >= 0) {
            Log.d("SUB", "position: " + position);
            recentlyDeletedItem = getCurrentList().get(position);
            Log.d("SUB", "recentlyDeletedItem: " + recentlyDeletedItem.toString());
            SubscriptionsManager.getInstance().removeSubscription(recentlyDeletedItem.show);

            showUndoSnackbar();
        } else {
            Log.e("SUB", "position: " + position);
        }
    }

    private void showUndoSnackbar() {

        // Anchored to the attached RecyclerView; the undo action is offered for LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(recItems, app.getLanguageString("my_list_undo_info"), Snackbar.LENGTH_LONG);
        snackbar.setAction(app.getLanguageString("my_list_undo_button"), v -> undoDelete());
        snackbar.setActionTextColor(app.getAppColor());
        snackbar.show();

    }

    /**
     * Re-adds the remembered show through the manager, as with deletion.
     */
    private void undoDelete() {
        SubscriptionsManager.getInstance().addSubscription(recentlyDeletedItem.show);
    }

    /**
     * The root of row_sort must be a RelativeLayout for the cast in the constructor.
     */
    public static class SortViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout lytRow;
        TextView txtSort;

        public SortViewHolder(View itemView) {
            super(itemView);

            lytRow = (RelativeLayout)itemView;
            txtSort = (TextView)itemView.findViewById(R.id.txtSort);
        }
    }
}
