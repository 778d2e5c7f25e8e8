/*
 * Shows a list of page items as either section titles or station cards, each type inflating its
 * own layout. The item's type value doubles as the RecyclerView view type, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder all rely on the same enum mapping. A station card shows
 * the station logo, a now-playing image, a speaker icon when that station is playing, two lines of
 * text and a clickable area. That area is tagged with the station, which the listener set from
 * outside reads.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;

public class MoreStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The application singleton, used for Glide, logo URLs, play state and language strings.
     */
    private ListenMainApplication app;
    /**
     * The constructor keeps the list it is given rather than a copy. This is a plain
     * RecyclerView.Adapter, so changes to that list show only after the caller notifies the
     * adapter.
     */
    private ArrayList<PageItem> items;
    private View.OnClickListener stationButtonListener;

    // Station listener
    public void setStationButtonListener(View.OnClickListener listener) { this.stationButtonListener = listener; };

    // Constructor
    public MoreStationsAdapter(ArrayList<PageItem> items) {
        this.items   = items;
        this.app     = ListenMainApplication.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // TITLE and STATION values each select their own row layout.
        if (viewType == PageItemType.TITLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_more_stations_title, parent, false);
            return new TitleViewHolder(view);

        } else if (viewType == PageItemType.STATION.getValue()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_more_stations_station, parent, false);
            return new StationViewHolder(view);

        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The item's enum type picks the bind method. The cast holds because getItemViewType
        // reported the same type for this position when the holder was created.
        final PageItem item = items.get(position);
        switch (item.type) {
            case TITLE:
                setTitle((TitleViewHolder) holder, item);
                break;
            case STATION:
                setStation((StationViewHolder) holder, item);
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

    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }

    private void setStation(StationViewHolder holder, PageItem item) {

        // The logo URL is built by the application from the station code, not taken from the item.
        GlideApp.with(app)
                .load(app.getStationListenBarLogoUrl(item.station.stationCode))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgStation);

        // When the station has no small now-playing image, the Glide request on the view is
        // cleared, so a recycled card does not keep the previous station's picture.
        final String imageUrl = item.station.getNowPlayingSmallImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgNowPlaying);
        } else {
            GlideApp.with(app).clear(holder.imgNowPlaying);
        }

        // Speaker
        if (app.currentStation != null && app.currentStation.getId().equals(item.station.stationCode)) {
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                holder.imgSpeaker.setVisibility(View.VISIBLE);
            } else {
                holder.imgSpeaker.setVisibility(View.GONE);
            }
        } else {
            holder.imgSpeaker.setVisibility(View.GONE);
        }

        // Track info
        holder.txtNowPlayingLine1.setText(item.station.getName());
        holder.txtNowPlayingLine2.setText(item.station.getTrackOrShowInfo());
        // A TextView only runs marquee scrolling while it is selected, provided its layout asks
        // for marquee ellipsizing.
        holder.txtNowPlayingLine2.setSelected(true);

        // Make it clickable
        holder.lytButton.setOnClickListener(stationButtonListener);
        holder.lytButton.setHapticFeedbackEnabled(true);
        // The listener receives the station object through this tag.
        holder.lytButton.setTag(item.station);

        // Voice accessibility
        String buttonContentDescription = "";
        String buttonDescription = app.getLanguageString("access_home_station_button", "access_suffix_button");
        if (item.station.hasTrackInfo()) {
            buttonDescription = app.getLanguageString("access_home_station_with_track_button", "access_suffix_button");
            buttonDescription = buttonDescription.replace("#TRACK#", item.station.getTrack());
            buttonDescription = buttonDescription.replace("#ARTIST#", item.station.getArtist());
        }
        buttonContentDescription = buttonDescription.replace("#STATION#", item.station.stationName);
        holder.lytButton.setContentDescription(buttonContentDescription);
    }



    /**
     * View Holders
     **/

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;
        public TitleViewHolder(View v) {
            super(v);
            // The inflated root is cast directly, so the title layout's root must be a
            // RelativeLayout.
            lytRow   = (RelativeLayout)v;
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        }
    }

    public static class StationViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;
        ImageView imgNowPlaying, imgSpeaker, imgStation;
        TextView txtNowPlayingLine1, txtNowPlayingLine2;
        FrameLayout lytButton;

        public StationViewHolder(View v) {
            super(v);
            // The root must be a CardView. The child views are looked up by id once here, so
            // binding reuses them without searching again.
            lytRow              = (CardView)v;
            imgNowPlaying       = (ImageView)v.findViewById(R.id.imgNowPlaying);
            imgStation          = (ImageView)v.findViewById(R.id.imgStation);
            imgSpeaker          = (ImageView)v.findViewById(R.id.imgSpeaker);
            txtNowPlayingLine1  = (TextView)v.findViewById(R.id.txtNowPlayingLine1);
            txtNowPlayingLine2  = (TextView)v.findViewById(R.id.txtNowPlayingLine2);
            lytButton           = (FrameLayout)v.findViewById(R.id.lytButton);
        }
    }
}
