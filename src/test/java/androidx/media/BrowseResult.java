package androidx.media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/** Test helper: the browse result a media browser (the car) receives from MediaBrowserServiceCompat.onLoadChildren. */
public class BrowseResult extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {

    public List<MediaBrowserCompat.MediaItem> items;

    public BrowseResult() {
        super("test");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
        items = result;
    }
}
