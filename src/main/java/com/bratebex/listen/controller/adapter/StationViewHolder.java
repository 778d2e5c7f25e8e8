/*
 * Binds one station row in a home list: a circular station logo, the station name, a premium
 * crown, a now-playing image with two lines of text, and accessibility descriptions. Each row is
 * drawn one of two ways. If its station matches the application's current station by name, it uses
 * the app's player state and now-playing item. Otherwise it uses the track, show or strapline data
 * carried by the station itself. The adapter supplies the click listeners, and the row and its
 * more button both carry the station as their tag so a shared listener can tell which row was
 * tapped.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.StreamingApplication;

/**
 * Views are looked up once in the constructor and reused each time RecyclerView rebinds this
 * holder to another station.
 */
public class StationViewHolder extends RecyclerView.ViewHolder {

    /**
     * Application singleton, taken at construction; it supplies logo and hero URLs, premium state,
     * the current station, player state and localized strings.
     */
    ListenMainApplication app;

    public StationViewHolder(View itemView) {
        super(itemView);

        // The root view is cast directly, so the row layout must have a CardView at its root or
        // construction throws ClassCastException.
        lytRow = (CardView) itemView;
        imgNowPlaying = itemView.findViewById(R.id.imgNowPlaying);
        imgStation = itemView.findViewById(R.id.imgStation);
        imgSpeaker = itemView.findViewById(R.id.imgSpeaker);
        imgPremium = itemView.findViewById(R.id.imgPremium);
        txtNowPlayingLine1 = itemView.findViewById(R.id.txtNowPlayingLine1);
        txtNowPlayingLine2 = itemView.findViewById(R.id.txtNowPlayingLine2);
        txtNowPlayingLine3 = itemView.findViewById(R.id.txtNowPlayingLine3);
        btnMore = itemView.findViewById(R.id.btnMore);
        lytButton = itemView.findViewById(R.id.lytButton);

        app = ListenMainApplication.getInstance();
    }

    CardView lytRow;
    ImageView imgNowPlaying;
    ImageView imgStation;
    ImageView imgSpeaker;
    ImageView imgPremium;
    TextView txtNowPlayingLine1;
    TextView txtNowPlayingLine2;
    TextView txtNowPlayingLine3;
    ImageView btnMore;
    FrameLayout lytButton;

    /**
     * The speaker, premium crown and third line get an explicit visibility on every path, because
     * a recycled holder would otherwise keep the previous station's state.
     */
    public void setStation(PageItem item, View.OnClickListener stationButtonListener, View.OnClickListener stationMoreButtonListener) {

        // station logo
        GlideApp.with(app)
                .load(app.getStationListenBarLogoUrl(item.station.stationCode)).transform(new GlideCircleTransformation())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgStation);
        txtNowPlayingLine1.setText(item.station.getName());

        // The crown shows when the station itself is premium, or when the user is premium and the
        // station has premiumEnabled == 1. A premium user sees the gold crown and others see the
        // crown-and-title badge. For example, a non-premium user on a station whose isPremium() is
        // true gets crown_and_title.
        if (item.station.isPremium() || (app.isUserPremium() && item.station.premiumEnabled == 1)) {
            imgPremium.setVisibility(View.VISIBLE);
            imgPremium.setImageResource(app.isUserPremium() ? R.drawable.crown_gold : R.drawable.crown_and_title);
        } else {
            imgPremium.setVisibility(View.GONE);
        }

        // Matching compares the current station's root "name" attribute with stationName, and the
        // null check short-circuits before any lookup when nothing is playing.
        if (app.currentStation != null && app.currentStation.getRootAttribute("name").equals(item.station.stationName)) {
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                imgSpeaker.setVisibility(View.VISIBLE);
                imgSpeaker.setImageResource(R.drawable.anim_live_pulse);
                // The cast holds only while anim_live_pulse is an animation-list drawable.
                // setVisible with restart=true rewinds to the first frame so a rebound row
                // restarts the pulse cleanly.
                AnimationDrawable animationDrawable = (AnimationDrawable) imgSpeaker.getDrawable();
                animationDrawable.setVisible(true, true);
                animationDrawable.start();
            } else {
                imgSpeaker.setVisibility(View.GONE);
            }

            // Live metadata from the player outranks the station's own data. When it is absent,
            // show details and the show image are used instead.
            NowPlayingItem nowPlayingItem = app.getNowPlayingItem();
            if (nowPlayingItem != null) {
                // now playing
                if (nowPlayingItem.eventImageUrlSmall != null) {
                    GlideApp.with(app)
                            .load(nowPlayingItem.eventImageUrlSmall).transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgNowPlaying);
                } else {
                    GlideApp.with(app)
                            .load(app.currentStation.getHeroUrl()).transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgNowPlaying);
                }
                txtNowPlayingLine2.setText(nowPlayingItem.eventSongTitle);
                // One line for the title leaves room for the artist below. The show-info branches
                // allow two lines because the third line is hidden there.
                txtNowPlayingLine2.setMaxLines(1);
                txtNowPlayingLine3.setText(nowPlayingItem.eventSongArtist);
                txtNowPlayingLine3.setVisibility(View.VISIBLE);
            } else {
                // now playing
                if (item.station.getShowImageUrl() != null) {
                    GlideApp.with(app)
                            .load(item.station.getShowImageUrl()).transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgNowPlaying);
                } else {
                    GlideApp.with(app)
                            .load(app.currentStation.getHeroUrl()).transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgNowPlaying);
                }
                txtNowPlayingLine2.setText(item.station.getShowInfo());
                txtNowPlayingLine2.setMaxLines(2);
                txtNowPlayingLine3.setVisibility(View.GONE);
            }
        } else {

            // now playing
            String url = item.station.getNowPlayingSmallImageUrl();
            // For a station that is not playing, the small now-playing image is tried first, then
            // the station hero URL from the app. If both are null, no load is started and the
            // image view is left as it was.
            if (url != null) {
                GlideApp.with(app)
                        .load(url).transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgNowPlaying);
            } else {
                url = app.getStationHeroUrl(item.station.stationCode);
                if (url != null) {
                    GlideApp.with(app)
                            .load(url).transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgNowPlaying);
                }
            }
            imgSpeaker.setVisibility(View.GONE);
            // Text falls back in this order: track and artist when present and valid, then show
            // info when present and valid, then the station strapline.
            if (item.station.hasTrackInfo() && item.station.isTrackValid()) {
                txtNowPlayingLine2.setText(item.station.getTrack());
                txtNowPlayingLine2.setMaxLines(1);
                txtNowPlayingLine3.setText(item.station.getArtist());
                txtNowPlayingLine3.setVisibility(View.VISIBLE);
            } else {
                if (item.station.hasShow() && item.station.isShowValid()) {
                    txtNowPlayingLine2.setText(item.station.getShowInfo());
                    txtNowPlayingLine2.setMaxLines(2);
                    txtNowPlayingLine3.setVisibility(View.GONE);
                } else {
                    txtNowPlayingLine2.setText(item.station.stationStrapline);
                    txtNowPlayingLine2.setMaxLines(2);
                    txtNowPlayingLine3.setVisibility(View.GONE);
                }
            }
        }

        lytRow.setOnClickListener(stationButtonListener);
        lytRow.setHapticFeedbackEnabled(true);
        // The station is stored as the tag so the shared listener can recover it with
        // view.getTag().
        lytRow.setTag(item.station);

        btnMore.setOnClickListener(stationMoreButtonListener);
        btnMore.setContentDescription(app.getLanguageString("access_now_playing_more_button"));
        btnMore.setTag(item.station);

        // The accessibility template switches to the track variant whenever hasTrackInfo() is
        // true, even if the track is not valid. If a placeholder replacement throws, the exception
        // is swallowed and the template keeps any placeholders not yet filled. #STATION# is filled
        // with stationName, not getName().
        String access = app.getLanguageString("access_home_station_button", "access_suffix_button");
        if (item.station.hasTrackInfo()) {
            access = app.getLanguageString("access_home_station_with_track_button", "access_suffix_button");
            try {
                access = access.replace("#TRACK#", item.station.getTrack());
                access = access.replace("#ARTIST#", item.station.getArtist());
            } catch (Exception e) {
                // do nothing
            }
        }
        access = access.replace("#STATION#",item.station.stationName);
        lytButton.setContentDescription(access);

    }

}
