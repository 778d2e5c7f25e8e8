/*
 * Shows each StationItem from the given list as one row type: a logo loaded through GlideApp, a
 * station line taken from the item's "name" root attribute, and the item's own name in the region
 * line. Every row's button gets the one shared click listener, and the bound item is stored as the
 * button's tag so the listener can tell which station was tapped. The listener is only read while
 * binding, so it has to be set before rows are bound.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.GlideApp;

import java.util.ArrayList;

public class SettingsRegionStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, not copied. The count and positions come straight from this list, so the
     * caller must notify the adapter after changing it.
     */
    private ArrayList<StationItem> items;
    private ListenMainApplication app;

    private View.OnClickListener stationButtonListener;
    public void setStationButtonListener(View.OnClickListener listener) { this.stationButtonListener = listener; }

    public static class StationViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;

        ImageView imgStation;
        TextView txtStation;
        TextView txtRegion;

        FrameLayout lytButton;

        public StationViewHolder(View v) {
            super(v);
            // The inflated root itself is cast, so the row layout's root must be a RelativeLayout
            // or this throws ClassCastException.
            this.lytRow = (RelativeLayout) v;

            this.imgStation = (ImageView) v.findViewById(R.id.imgStation);
            this.txtStation = (TextView) v.findViewById(R.id.txtStation);
            this.txtRegion =  (TextView) v.findViewById(R.id.txtRegion);
            this.lytButton  = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public SettingsRegionStationsAdapter(ArrayList<StationItem> items) {
        this.items = items;
        this.app = ListenMainApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_settings_region_station, parent, false);
        return new SettingsRegionStationsAdapter.StationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // Only one view type is ever created, so the holder passed here is always a
        // StationViewHolder.
        setStation((StationViewHolder) vH, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setStation(StationViewHolder vH, StationItem item) {
        GlideApp.with(app).load(item.getLogoUrl()).into(vH.imgStation);
        // The upper line comes from the root attribute "name", and the lower line comes from the
        // item's own name.
        vH.txtStation.setText(item.getRootAttribute("name"));
        vH.txtRegion.setText(item.getName());
        vH.lytButton.setOnClickListener(stationButtonListener);
        // The tag is how the shared listener gets the StationItem back from the clicked view.
        vH.lytButton.setTag(item);
    }
}
