package com.bratebex.listen.controller.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PremiumCarouselDiffCallback;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * This is a looping carousel of station logos and show images. The list mixes StationListItem and
 * ShowItem, so it is typed Object and diffed by PremiumCarouselDiffCallback.
 */
public class PremiumCarouselAdapter extends ListAdapter<Object, RecyclerView.ViewHolder> {

    private ListenMainApplication app;

    private RecyclerView recItems;

    public PremiumCarouselAdapter() {
        super(new PremiumCarouselDiffCallback());

        app = ListenMainApplication.getInstance();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same row_carousel layout and holder, so a single view type serves
        // both item classes.
        return 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_carousel, parent, false);

        return new CarouselViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (getCurrentList().size() > 0) {

            // getItemCount ignores the list size, so bind can run while the list is empty. The
            // size check above prevents a modulo by zero. Example: with 3 items, position 7 maps
            // to 7 % 3 = 1.
            int actualPosition = position % getCurrentList().size();

            Object item = getItem(actualPosition);

            // Items of any other class are left unbound.
            if (item instanceof StationListItem) {
                setStation((CarouselViewHolder)vH, (StationListItem)item);
            } else if (item instanceof ShowItem) {
                setShow((CarouselViewHolder)vH, (ShowItem)item);
            }
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class CarouselViewHolder extends RecyclerView.ViewHolder {
        ImageView imgCarousel;

        public CarouselViewHolder(View v) {
            super(v);

            imgCarousel = v.findViewById(R.id.imgCarousel);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView is held only while attached and cleared on detach, so the adapter keeps
        // no reference to it afterwards.
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    private void setStation(CarouselViewHolder vH, StationListItem station) {
        Log.d("IMD", "setStation()");

        Log.d("IMD", "station: " + station.toString());
        Log.d("IMD", "station.stationListenBarLogo: " + station.stationListenBarLogo);

        // The logo URL is looked up from the station code.
        GlideApp.with(app)
                .load(app.getStationListenBarLogoUrl(station.stationCode))
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(vH.imgCarousel);
    }

    private void setShow(CarouselViewHolder vH, ShowItem show) {
        GlideApp.with(app)
                .load(show.getHighlightedImageUrl())
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(vH.imgCarousel);
    }

    // Effectively endless so the carousel can loop
    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }
}
