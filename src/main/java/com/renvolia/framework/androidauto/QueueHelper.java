package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Play queues for the media session.
 */
public class QueueHelper {

    /**
     * The queue being played and the browse node it came from.
     */
    public static class QueueWrapper {
        private ArrayList<MediaSessionCompat.QueueItem> playingQueue;
        private String mediaId;

        public ArrayList<MediaSessionCompat.QueueItem> getPlayingQueue() {
            return playingQueue;
        }

        public void setPlayingQueue(ArrayList<MediaSessionCompat.QueueItem> playingQueue) {
            this.playingQueue = playingQueue;
        }

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }
    }

    /**
     * One queue item per track, its queue id being its position.
     */
    public static ArrayList<MediaSessionCompat.QueueItem> convertToQueue(List<MediaMetadataCompat> tracks) {
        ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (MediaMetadataCompat track : tracks) {
            queue.add(new MediaSessionCompat.QueueItem(track.getDescription(), queue.size()));
        }
        return queue;
    }

    /**
     * The position of the item with this media id ("musicId|musicType"), or -1.
     */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue, String mediaId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (mediaId.equals(item.getDescription().getMediaId())) return index;
            index++;
        }
        return -1;
    }
}
