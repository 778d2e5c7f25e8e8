/*
 * Feed that parses a JSON array of tracks, gives each a position, and later turns them into page
 * rows. In recent mode it polls every minute, positions are epoch times minus the offset, and
 * tracks are sorted by play time. Otherwise polling interval is set to -1, positions are measured
 * from pubDate, and each track also gets an end position from its duration. parseData reads
 * pubDate and the offset, so both are set before data arrives. getItems lists only tracks that
 * have finished, with day headers in recent mode.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TracklistFeed extends Feed {

    private static final int UPDATE_INTERVAL_SECS = 60;

    /**
     * Parses the server's nowPlayingTime strings in the default time zone; the two output formats
     * render clock times and day headers.
     */
    private final SimpleDateFormat trackTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat trackTimeOutputFormat = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat trackDateOutputFormat = new SimpleDateFormat("d MMMM");

    private Gson gson = new Gson();

    public ArrayList<TracklistItem> tracklist = new ArrayList<>();

    public Date pubDate = null;
    public int tracklistOffsetMs = 0;

    public boolean recentMode = false;

    /**
     * Switches the mode and the refresh interval together.
     */
    public void setRecentMode(boolean recentMode) {
        this.recentMode = recentMode;
        if (recentMode) {
            setUpdateInterval(UPDATE_INTERVAL_SECS);
        } else {
            setUpdateInterval(-1);
        }
    }

    @Override
    public void parseData(InputStream instream) {
        Log.d("parseData()");

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(instream));
            tracklist = gson.fromJson(r, new TypeToken<ArrayList<TracklistItem>>() {}.getType());
            // Gson yields null for an empty body; an empty list keeps the loops below and getItems
            // working.
            if (tracklist == null) tracklist = new ArrayList<>();
            if (recentMode) {
                for (TracklistItem item : tracklist) {
                    try {
                        // On a parse failure getNowPlayingDate supplies the current time, so in
                        // this mode the position is an epoch time in ms, not a place in a
                        // recording.
                        item.startPositionMs = item.getNowPlayingDate(trackTimeFormat).getTime();
                        item.startPositionMs -= tracklistOffsetMs;
                        if (item.startPositionMs < 0) item.startPositionMs = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stores HH:mm:ss text, which getStartHoursMinsSecs returns in preference to
                    // the position.
                    item.liveStartTime = item.getNowPlayingTime(trackTimeFormat, trackTimeOutputFormat);
                }
                // Only recent mode is sorted; the other branch keeps the server's order.
                Collections.sort(tracklist, Sort.TRACK_PLAYED.getTrackComparator());
            } else {
                for (TracklistItem item : tracklist) {
                    try {
                        // Offset into the recording: a track at 10:05:00 with pubDate 10:00:00 and
                        // a 30 s offset gives 300000 - 30000 = 270000 ms. Tracks before pubDate
                        // plus the offset clamp to 0. Any exception, such as one from an unset
                        // pubDate, leaves the start at its initial 0.
                        item.startPositionMs = item.getNowPlayingDate(trackTimeFormat).getTime() - pubDate.getTime();
                        item.startPositionMs -= tracklistOffsetMs;
                        if (item.startPositionMs < 0) item.startPositionMs = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The start already has the offset taken off. Example: start 300000, duration
                    // 200 s gives 300000 + 200000 = 500000 ms.
                    item.endPositionMs = item.startPositionMs + (item.nowPlayingDuration * 1000);
                }
            }
        } catch (JsonSyntaxException ignored) {
            // Malformed JSON returns without notifying observers, and tracklist keeps its previous
            // contents because the assignment never ran.
            return;
        }

        setChanged();
        notifyObservers(tracklist);
    }

    public void setTracklistOffsetSecs(int offset) {
        // For example, 30 gives 30000 ms.
        tracklistOffsetMs = offset * 1000;
    }

    public void setPubDate(long timeMs) {
        pubDate = new Date(timeMs);
    }

    /**
     * Rows follow tracklist order, so in recent mode they follow the sorted play order.
     */
    public List<PageItem> getItems() {
        List<PageItem> list = new ArrayList<>();
        Calendar prevCalendar = null;
        for (TracklistItem track : tracklist) {
            Calendar trackCalendar = new GregorianCalendar();
            Date nowPlayingDate = track.getNowPlayingDate(trackTimeFormat);
            trackCalendar.setTime(nowPlayingDate);
            // In recent mode, once a row exists, a title row with the day text goes before a track
            // whose day differs from the track before it. prevCalendar is set by then, because
            // rows appear only after an earlier pass. The header is added even when that track is
            // then left out.
            if (recentMode && list.size() > 0) {
                // add "date" title item, if showing multiple days
                if (daysInBetween(prevCalendar, trackCalendar) != 0) {
                    try {
                        PageItem header = new PageItem(PageItemType.TITLE, track.getNowPlayingDateText(trackTimeFormat, trackDateOutputFormat));
                        list.add(header);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // Lists only finished tracks: a 200 s track that started at 12:00:00 appears from
            // 12:03:20.
            if (nowPlayingDate.getTime() + (track.nowPlayingDuration * 1000) < System.currentTimeMillis()) {
                PageItem item = new PageItem(PageItemType.TRACK, track);
                list.add(item);
            }
            prevCalendar = trackCalendar;
        }
        return list;
    }

    /**
     * Difference of day-of-year values only: day 120 minus day 121 gives -1, and 31 Dec against 1
     * Jan gives 364 or 365; getItems only tests for non-zero.
     */
    public int daysInBetween(Calendar start, Calendar end) {
        return start.get(Calendar.DAY_OF_YEAR) - end.get(Calendar.DAY_OF_YEAR);
    }
    
}
