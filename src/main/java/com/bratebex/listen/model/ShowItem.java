/*
 * Gson-mapped show record that may wrap one of three nested entities: a listen-again show, a
 * podcast channel or a box set. Most getters resolve a value by checking listenAgainShow, then
 * podcastChannel, then boxSet, and take the first non-null one, so the nested entity decides what
 * the UI and analytics see rather than the flat fields. getTitle alone falls back to the flat
 * title.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowItem {
	@SerializedName("title")
	public String title;

	@SerializedName("url")
	public String url;

	@SerializedName("app_url")
	public String appUrl;

	@SerializedName("type")
	public String type;

	@SerializedName("is_premium_only")
	public boolean isPremiumOnly;

	@SerializedName("is_featured")
	public boolean isFeatured;

	@SerializedName("is_downloadable")
	public boolean isDownloadable;

	@SerializedName("shuttle_url")
	public String shuttleUrl;

	@SerializedName("last_episode_published_at")
	public String lastEpisodePublishedAt;

	@SerializedName("id")
	public String id;

	@SerializedName("num_audibles")
	public int numAudibles;

	@SerializedName("listenagain_show")
	public ListenAgainShowItem listenAgainShow;

	@SerializedName("podcast")
	public PodcastChannelItem podcastChannel;

	@SerializedName("boxset")
	public BoxSetItem boxSet;

	@Override
	public String toString() {
		return "ShowItem{" +
				"title='" + title + '\'' +
				", type='" + type + '\'' +
				", isPremiumOnly='" + isPremiumOnly + '\'' +
				'}';
	}

	/**
	 * Returns -1 when no nested entity is present.
	 */
	public int getId() {
		if (listenAgainShow != null)
			return listenAgainShow.showId;
		else if (podcastChannel != null)
			return podcastChannel.podcastChannelId;
		else if (boxSet != null)
			return boxSet.boxSetId;

		return -1;
	}

	public String getImageUrl() {
		if (listenAgainShow != null)
			return listenAgainShow.showWideImageUrl;
		else if (podcastChannel != null)
			return podcastChannel.podcastChannelWideImageUrl;
		else if (boxSet != null)
			return boxSet.boxSetWideImageUrl;

		return null;
	}

	/**
	 * For a listen-again show the square image is preferred, falling back to the regular image.
	 */
	public String getHighlightedImageUrl() {
		if (listenAgainShow != null)
			return listenAgainShow.showSquareImageUrl != null ? listenAgainShow.showSquareImageUrl : listenAgainShow.showImageUrl;
		else if (podcastChannel != null)
			return podcastChannel.podcastChannelImageUrl;
		else if (boxSet != null)
			return boxSet.boxSetImageUrl;

		return null;
	}

	/**
	 * The chosen nested title must be non-null, because it is trimmed without a check.
	 */
	public String getTitle() {
		if (listenAgainShow != null)
			return listenAgainShow.showTitle.trim();
		else if (podcastChannel != null)
			return podcastChannel.podcastChannelTitle.trim();
		else if (boxSet != null)
			return boxSet.boxSetTitle.trim();
		else if (title != null)
			return title.trim();

		return null;
	}

	public String getHighlightedTitle() {
		if (listenAgainShow != null)
			return listenAgainShow.showTitle.trim();
		else if (podcastChannel != null)
			return podcastChannel.podcastChannelTitle.trim();
		else if (boxSet != null)
			return boxSet.boxSetSubtitle != null ? boxSet.boxSetSubtitle.trim() : boxSet.boxSetTitle.trim();

		return null;
	}

	/**
	 * Unlike the other getters, an empty or null description is skipped and the next entity is
	 * tried, so a podcast description can be used even when a listen-again show is attached.
	 */
	public String getDescription() {
		if (listenAgainShow != null && listenAgainShow.showDescription != null && !listenAgainShow.showDescription.isEmpty())
			return listenAgainShow.showDescription.trim();
		else if (podcastChannel != null && podcastChannel.podcastChannelDescription != null && !podcastChannel.podcastChannelDescription.isEmpty())
			return podcastChannel.podcastChannelDescription.trim();
		else if (boxSet != null && boxSet.boxSetDescription != null && !boxSet.boxSetDescription.isEmpty())
			return boxSet.boxSetDescription.trim();

		return null;
	}

	public boolean isSerialPodcast() {
		return (podcastChannel != null && podcastChannel.podcastChannelEpisodeType != null && podcastChannel.podcastChannelEpisodeType.equalsIgnoreCase("serial"));
	}
	
	/**
	 * Falls through to "/boxset/" whenever neither of the first two entities is present, even if
	 * boxSet is null.
	 */
	public String getAnalyticsType() {
		if (listenAgainShow != null)
			return "/listenagain/";
		else if (podcastChannel != null)
			return "/podcast/";
		else
			return "/boxset/";
	}

	/**
	 * For example, a podcast channel with ID 42 gives "podcast:42", and an item with no nested
	 * entity gives "boxset:-1".
	 */
	public String getAnalyticsId() {
		return getEntityType() + ":" + getId();
	}

	public String getEntityType() {
		if (listenAgainShow != null)
			return "listenagain_show";
		else if (podcastChannel != null)
			return "podcast";
		else
			return "boxset";
	}

	public Date getLastEpisodePublishedDate() {
		if (lastEpisodePublishedAt == null)
			return null;
		// Parsed in the device's default time zone; a missing or unparseable value yields null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(lastEpisodePublishedAt);
		} catch (ParseException e) {}
		return null;
	}

	public boolean isAdultsOnly() {
		if (boxSet != null)
			return boxSet.boxSetAdultsOnly;
		return false;
	}
}
