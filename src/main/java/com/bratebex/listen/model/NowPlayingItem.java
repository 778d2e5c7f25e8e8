/*
 * Describes one now-playing event as read by Gson, and formats it for display and for analytics.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;

public class NowPlayingItem {
	private static final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each field takes the capitalised JSON key and also accepts its own name as an alternate, so
     * both naming styles parse. eventStart and eventFinish match only their field names.
     */
    @SerializedName(value="EventId", alternate= {"eventId"})
    public int eventId;

	public String eventStart;
    public String eventFinish;

	@SerializedName(value="TrackTitle", alternate= {"eventSongTitle"})
	public String eventSongTitle;

    @SerializedName(value="ArtistName", alternate= {"eventSongArtist"})
    public String eventSongArtist;

    @SerializedName(value="ImageUrl", alternate= {"eventImageUrl"})
    public String eventImageUrl;

    @SerializedName(value="ImageUrlSmall", alternate= {"eventImageUrlSmall"})
    public String eventImageUrlSmall;

    @Override
    public String toString() {
        return "NowPlayingItem{" +
                "eventId='" + eventId + '\'' + ", eventSongTitle='" + eventSongTitle + '\'' + ", eventSongArtist='" + eventSongArtist + '\'' +
                ", eventFinish='" + eventFinish + '\'' + '}';
    }

	public String getTrackInfo() { return getTrackInfo(" - "); }

	/**
	 * Returns null when there is no title. The separator gets a space on each side, so the default
	 * " - " turns title Song and artist Band into "Song  -  Band", with two spaces around the
	 * dash.
	 */
	public String getTrackInfo(final String separator) {
		String trackInfo = null;
		if (eventSongTitle != null && !eventSongTitle.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append(eventSongTitle);
			if (eventSongArtist != null && !eventSongArtist.isEmpty()) builder.append(" ").append(separator).append(" ").append(eventSongArtist);
			trackInfo = builder.toString();
		}
		return trackInfo;
	}


	/**
	 * Puts artist before title, unlike getTrackInfo. With station Radio and both parts present
	 * this gives "Radio | Band | Song". If either part is missing it gives "Radio | None | None",
	 * and a null station drops the leading "Radio | ".
	 */
	public String getAnalyticsTrackInfo(final String stationName) {
		StringBuilder builder = new StringBuilder();

		if (stationName != null) builder.append(stationName).append(" | ");

		// Check if there is track info available
		if (eventSongArtist != null && !eventSongArtist.isEmpty() && eventSongTitle != null && !eventSongTitle.isEmpty()) {
			builder.append(eventSongArtist).append(" | ").append(eventSongTitle);
		} else {
            builder.append("None | None");
		}
		return builder.toString();
	}
}
