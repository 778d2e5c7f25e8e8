/*
 * Holds the track currently playing, filled either from a JSON response in parseData or from a
 * "title - artist" string passed to setItem. startFeed drops the old item first, so getItem
 * returns null until a new item is parsed or set.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NowPlayingFeed extends Feed {
	private Gson gson;
    private NowPlayingItem nowPlayingItem;

	public NowPlayingFeed() {
		super();
		gson = new Gson();
	}

	@Override
	public void startFeed() {
        nowPlayingItem = null;
		super.startFeed();
	}

	@Override
	public void parseData(final InputStream instream) {
        Log.d("parseData()");

		try {
            nowPlayingItem = gson.fromJson(new BufferedReader(new InputStreamReader(instream)), NowPlayingItem.class);

            // A response without a song title counts as nothing playing. The item becomes null,
            // and observers are still notified, with null.
            if (nowPlayingItem == null || nowPlayingItem.eventSongTitle == null || nowPlayingItem.eventSongTitle.isEmpty()) {
                Log.e("NOW nowPlayingItem: Invalid");
                nowPlayingItem = null;
            } else Log.d("NOW nowPlayingItem: " + nowPlayingItem.toString());
		} catch (JsonSyntaxException e) {
			setChanged();
			notifyObservers(e);
			return;
		}

        Log.d("nowPlayingItem: " + nowPlayingItem);
        setChanged();
        notifyObservers(nowPlayingItem);
	}

    public NowPlayingItem getItem() { return nowPlayingItem; }

    public void setItem(String titles, String imageUrl) {
        // Only an exact two-part split is accepted. "Song - Band" gives title Song and artist
        // Band, while "A - B - C", or text without the separator, clears the item.
        final String[] titlesArray = titles.split(" - ");

        if (titlesArray.length == 2) {
            nowPlayingItem = new NowPlayingItem();
            nowPlayingItem.eventSongTitle = titlesArray[0];
            nowPlayingItem.eventSongArtist = titlesArray[1];
            nowPlayingItem.eventImageUrl = imageUrl;
            nowPlayingItem.eventImageUrlSmall = imageUrl;
        } else clearItem();
    }
    public void clearItem() { nowPlayingItem = null; }
}
