package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists region stations from maps. Each map needs "name" for the label and "id" for the button
 * tag.
 */
public class RegionStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Map<String, String>> items;

    private View.OnClickListener stationButtonListener;

    /**
     * This is the card background for every row. If it is never set, it stays 0, which is a fully
     * transparent colour.
     */
    private int buttonColor;


    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setStationButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    /**
     * Replaces the whole list and redraws every row. The list must be non-null, because
     * getItemCount reads its size.
     */
    public void setLocation(ArrayList<Map<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public RegionStationsAdapter(ArrayList<Map<String, String>> items) {
        super();
        this.items = items;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // create a new view
        View v;

        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_region_station, parent, false);
        return new RegionStationsAdapter.StationViewHolder(v);

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        setStation((StationViewHolder) vH, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class StationViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtRegion;
        FrameLayout lytButton;

        public StationViewHolder(View v) {
            super(v);

            // The cast requires row_region_station to have a CardView as its root.
            lytRow = (CardView) v;

            txtRegion = v.findViewById(R.id.txtRegion);
            lytButton = v.findViewById(R.id.lytButton);
        }
    }

    private void setStation(StationViewHolder vH, Map<String, String> item) {
        vH.lytRow.setCardBackgroundColor(buttonColor);

        vH.txtRegion.setText(item.get("name"));
        vH.lytButton.setOnClickListener(stationButtonListener);
        // One listener serves every row, and the tag carries the id of the tapped entry.
        vH.lytButton.setTag(item.get("id"));

    }

}
