package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

/**
 * This is a season picker whose items are season numbers. Entries must be non-null, because the
 * check against -1 unboxes each Integer.
 */
public class SeasonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ListenMainApplication app;

    private ArrayList<Integer> items;

    private int currentSeason = 0;
    private View.OnClickListener seasonSelectedListener;

    public SeasonsAdapter(ArrayList<Integer> items, View.OnClickListener seasonSelectedListener) {
        super();
        this.items = items;
        this.seasonSelectedListener = seasonSelectedListener;
        app = ListenMainApplication.getInstance();
    }

    /**
     * Changing this does not redraw rows. Rows that are already bound keep their colour until they
     * are bound again.
     */
    public void setCurrentSeason(int season) {
        this.currentSeason = season;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // create a new view
        View v;

        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_audibles_season, parent, false);
        return new SeasonViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Integer season = items.get(position);

        // -1 marks an entry that is left unbound
        if (season != -1) {
            SeasonViewHolder seasonViewHolder = (SeasonViewHolder)vH;

            // The label is the localised "series" string, followed by a space and then the season
            // number.
            seasonViewHolder.txtTitle.setText(app.getLanguageString("series") + " " + season);

            // The entry matching currentSeason is drawn black and all others grey. season is
            // unboxed here, so values are compared rather than Integer identities.
            if (season == currentSeason) {
                seasonViewHolder.txtTitle.setTextColor(app.getResources().getColor(R.color.black));
            } else {
                seasonViewHolder.txtTitle.setTextColor(app.getResources().getColor(R.color.grey_ccc));
            }

            seasonViewHolder.txtTitle.setOnClickListener(seasonSelectedListener);
            // The tag carries the season number to the shared listener.
            seasonViewHolder.txtTitle.setTag(season);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class SeasonViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;

        public SeasonViewHolder(View v) {
            super(v);

            lytRow = (RelativeLayout) v;

            txtTitle = v.findViewById(R.id.txtTitle);
        }
    }
}
