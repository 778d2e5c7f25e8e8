/*
 * Displays a list of page items as section titles and station rows. Each item's PageItemType value
 * serves as its view type: onCreateViewHolder inflates a layout for that type, and
 * onBindViewHolder dispatches on the item's type to fill it. The click listeners set through the
 * setters are handed to each station holder at bind time, so listeners set after binding reach
 * only rows bound later.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;

import java.util.ArrayList;

public class StationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept by reference, so the owner's later changes to it show up in counts and
     * binds. RecyclerView still has to be notified before it redraws.
     */
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener stationMoreButtonListener;

    public void setStationButtonListener(View.OnClickListener stationButtonListener) { this.stationButtonListener = stationButtonListener; }

    public void setStationMoreButtonListener(View.OnClickListener listener) { this.stationMoreButtonListener = listener;}

    public StationsAdapter(ArrayList<PageItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // TITLE and TITLE_LARGE inflate the same row_title layout with TitleViewHolder, so the two
        // types look the same here.
        if (viewType == PageItemType.TITLE.getValue()) {
            View rowTitle = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(rowTitle);
        }
        if (viewType == PageItemType.TITLE_LARGE.getValue()) {
            View rowTitle = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(rowTitle);
        }
        if (viewType == PageItemType.STATION.getValue()) {
            View rowSubscription = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_station, parent, false);
            return new StationViewHolder(rowSubscription);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);
        // The casts hold because getItemViewType reports the same type that onCreateViewHolder
        // used to pick the holder class.
        switch (item.type) {
            case TITLE:
            case TITLE_LARGE:
                setTitle((TitleViewHolder) holder, item);
                break;
            case STATION:
                ((StationViewHolder) holder).setStation(item, stationButtonListener, stationMoreButtonListener);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a STATION item returns PageItemType.STATION.getValue(), which
        // onCreateViewHolder maps to a StationViewHolder.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Title rows only show item.title; they get no listener.
     */
    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }
    
}
