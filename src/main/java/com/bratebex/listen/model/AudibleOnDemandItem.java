/*
 * Holds one on-demand episode's metadata and turns it into display text and analytics values.
 * Dates arrive as "yyyy-MM-dd HH:mm:ss" strings and are parsed on each call, and the zero
 * timestamp string counts as no expiry for hasExpiry, isExpired and getExpiryDate. User-facing
 * labels come from ListenMainApplication language strings, so getInfo and getDurationHoursMins
 * depend on that application instance. Parse failures become null, 0, false or the current time
 * instead of being thrown.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.FuzzyDate;
import com.renvolia.framework.player.OnDemandItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AudibleOnDemandItem extends OnDemandItem implements Serializable {
    public String expiry;
    public String publishedAt;
    /**
     * Length in seconds, since getDurationHoursMins divides it by 60 to get minutes.
     */
    public int duration = 0;
    public String type;
    public int typeId;
    public String smartLink;
    /**
     * -1 means no season number, and getSeasonEpisodeInfo then leaves the season part out.
     */
    public int season = -1;
    /**
     * -1 means no episode number.
     */
    public int episode = -1;
    public String show;
    public String handle;
    public String stationCode;
    public String wideImageUrl;
    public int order = -1;
    public String stationNielsenVcid;
    public boolean isPremiumOnly;
    public boolean isDownloadable;

    /**
     * Joins parts with " • ": the publication date comes first, then either the expired label
     * alone, or an optional expires-in phrase followed by the duration. An expired item never
     * shows its duration.
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append(getPubDate());

        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        if (isExpired()) {
            sb.append(" • ");
            sb.append(listenMainApplication.getLanguageString("later_expired"));
        } else {
            String expires = getExpiryInfo();
            if (expires != null) {
                sb.append(" • ");
                sb.append(listenMainApplication.getLanguageString("later_expires_in"));
                sb.append(" ");
                sb.append(expires);
            }
            sb.append(" • ");
            sb.append(getDurationHoursMins());
        }

        return sb.toString();
    }

    public boolean hasExpiry() {
        // A null expiry and the zero timestamp string both mean the item has no expiry.
        return (expiry != null) && !expiry.equals("0000-00-00 00:00:00");
    }

    public boolean isExpired() {
        if (expiry != null && !expiry.equals("0000-00-00 00:00:00")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expiryDate = null;
            try {
                // The item is expired only if the parsed time is before now; an expiry that cannot
                // be parsed counts as not expired.
                expiryDate = sdf.parse(expiry);
                if (expiryDate.before(new Date()))
                    return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public Date getExpiryDate() {
        if (expiry != null && !expiry.equals("0000-00-00 00:00:00")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expiryDate = null;
            try {
                expiryDate = sdf.parse(expiry);
                return expiryDate;
            } catch (Exception e) {
            }
        }
        // With no usable expiry the current time is returned, so the result is never null.
        return new Date();
    }

    public String getExpiryInfo() {
        // Returns null when expiry is null or fails to parse; otherwise returns FuzzyDate's text
        // for the time left until expiry.
        if (expiry != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String expiryInfo = null;
            try {
                Date expiryDate = sdf.parse(expiry);
                expiryInfo = FuzzyDate.getTimeUntil(expiryDate.getTime());
            } catch (Exception e) {
                expiryInfo = null;
            }
            return expiryInfo;
        } else {
            return null;
        }
    }

    /**
     * The season part appears only for a set season on a serial podcast show, and the episode part
     * only for a set episode. Example: season 2, episode 5 on a serial show gives seasonTitle + "
     * 2 • " + episodeTitle + " 5".
     */
    public String getSeasonEpisodeInfo(String seasonTitle, String episodeTitle, ShowItem show) {
        StringBuilder sb = new StringBuilder();

        if (this.season != -1 && show != null && show.isSerialPodcast()) {
            sb.append(seasonTitle);
            sb.append(" ");
            sb.append(this.season);
            sb.append(" • ");
        }

        if (this.episode != -1) {
            sb.append(episodeTitle);
            sb.append(" ");
            sb.append(this.episode);
        }

        return sb.toString();
    }

    public String getPubDate() {
        String pubDate = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // A null or unparsable publishedAt returns null instead of throwing.
            date = sdf.parse(publishedAt);
            pubDate = getFormattedDate(date);
        } catch (Exception e) {
            pubDate = null;
        }
        return pubDate;
    }

    public long getPubDateMs() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(publishedAt);
            return date.getTime();
        } catch (Exception e) {
            // 0 stands for an unknown publication time.
            return 0;
        }
    }

    public static String getFormattedDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.get(Calendar.DAY_OF_MONTH);
        // Formats as the day of month followed by the short month name in the default locale, with
        // no year.
        return new SimpleDateFormat("d MMM").format(date);
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationHoursMins() {
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        // Example: 3,900 seconds gives 65 minutes, which splits into 1 hour and 5 minutes and
        // renders as "1 " + time_hour + " 5 " + time_minutes. Leftover seconds are dropped, so a
        // duration under 60 seconds yields an empty string.
        int minutes = duration / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(hours);
            sb.append(" ");
            if (hours == 1) {
                sb.append(listenMainApplication.getLanguageString("time_hour"));
            } else {
                sb.append(listenMainApplication.getLanguageString("time_hours"));
            }
        }

        if (minutes > 0) {
            // Adds the space only to separate minutes from an hour part that was already written.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(minutes);
            sb.append(" ");

            if (minutes == 1) {
                sb.append(listenMainApplication.getLanguageString("time_minute"));
            } else {
                sb.append(listenMainApplication.getLanguageString("time_minutes"));
            }
        }

        return sb.toString();
    }

    /**
     * podcast_episode and boxset_episode each get their own label; every other type, including
     * unknown ones, falls into listen again.
     */
    public String getCategory() {
        if (type.equals("podcast_episode")) {
            return "podcast";
        } else if (type.equals("boxset_episode")) {
            return "box set";
        } else {
            return "listen again";
        }
    }

    /**
     * Checks only boxset_episode and listenagain; any other type, podcast_episode included,
     * reports podcast.
     */
    public String getShowType() {
        if (type.equals("boxset_episode")) {
            return "boxset";
        } else if (type.equals("listenagain")) {
            return "listenagain_show";
        } else {
            return "podcast";
        }
    }

    public String getAnalyticsId() {
        // Example: type podcast_episode and id 123 give "podcast_episode:123".
        return type + ":" + id;
    }

    public String getTitle() {
        // This getter and the three after it turn null into an empty string, so callers can
        // concatenate or compare without null checks.
        return (title != null) ? title : "";
    }

    public String getShow() {
        return (show == null) ? "" : show;
    }

    public String getHandle() {
        return handle == null ? "" : handle;
    }

    public String getSmartLink() {
        return smartLink == null ? "" : smartLink;
    }

    @Override
    public String toString() {
        return "AudibleOnDemandItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", wideImageUrl='" + wideImageUrl + '\'' +
                '}';
    }

    @Override
    public Object clone() {
        // Builds a new instance and copies the listed fields one by one. Reference-typed fields
        // end up pointing at the same objects as in this item.
        AudibleOnDemandItem audibleOnDemandItem = new AudibleOnDemandItem();

        audibleOnDemandItem.id = id;
        audibleOnDemandItem.title = title;
        audibleOnDemandItem.description = description;
        audibleOnDemandItem.hqUrl = hqUrl;
        audibleOnDemandItem.lqUrl = lqUrl;
        audibleOnDemandItem.imageUrl = imageUrl;
        audibleOnDemandItem.mimeType = mimeType;
        audibleOnDemandItem.remoteUrlForChromecast = remoteUrlForChromecast;
        audibleOnDemandItem.chromecastCustomData = chromecastCustomData;
        audibleOnDemandItem.chromecastCustomMetadata = chromecastCustomMetadata;
        audibleOnDemandItem.expiry = expiry;
        audibleOnDemandItem.publishedAt = publishedAt;
        audibleOnDemandItem.duration = duration;
        audibleOnDemandItem.type = type;
        audibleOnDemandItem.typeId = typeId;
        audibleOnDemandItem.smartLink = smartLink;
        audibleOnDemandItem.season = season;
        audibleOnDemandItem.episode = episode;
        audibleOnDemandItem.show = show;
        audibleOnDemandItem.handle = handle;
        audibleOnDemandItem.stationCode = stationCode;
        audibleOnDemandItem.wideImageUrl = wideImageUrl;
        audibleOnDemandItem.order = order;
        audibleOnDemandItem.stationNielsenVcid = stationNielsenVcid;

        return audibleOnDemandItem;
    }
}
