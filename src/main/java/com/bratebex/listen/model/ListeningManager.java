/*
 * Keeps the stored continue_listening list in step with on-demand playback and notifies observers
 * when that list changes. After init registers it as an audio event listener, it reacts to PLAYING
 * by restoring or resetting the resume position, to STOPPED by marking nearly finished items as
 * complete, and to PROGRESS by adding or removing the current item. All storage goes through
 * app.userInfoManager under the list name continue_listening; this class itself keeps only the
 * index of the last played playlist entry.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.Observable;

public class ListeningManager extends Observable implements AudioEventListener {

    private static final String TAG = ListeningManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; the constructor captures
     * ListenMainApplication.getInstance() at that moment.
     */
    private static ListeningManager instance = null;

    protected ListenMainApplication app;

    /**
     * Set on each PLAYING event and read by STOPPED, which looks the item up by this saved index
     * rather than by app.playlistIdx; it starts at 0, so a STOPPED before any PLAYING reads entry
     * 0.
     */
    private int lastPlayedPlaylistIdx = 0;

    private ListeningManager() {
        super();

        app = ListenMainApplication.getInstance();
    }

    public static ListeningManager getInstance() {
        if (instance == null) {
            instance = new ListeningManager();
        }
        return instance;
    }

    /**
     * The constructor does not register the listener, so no audio events reach this class until
     * init is called.
     */
    public void init() {
        app.addAudioEventListener(this);
    }

    /**
     * Notifies only when the item is not already first in the stored list, judged by equals, so
     * repeated PROGRESS events for the same item stay silent; deleting by id before adding keeps
     * the item from being stored twice.
     */
    public void addAudible(AudibleOnDemandItem audibleOnDemandItem) {
        boolean notify = false;

        // Check if episode is current listen
        ArrayList<AudibleOnDemandItem> audibles = app.userInfoManager.getAudibles("continue_listening");
        if (audibles == null || audibles.size() == 0 || !audibles.get(0).equals(audibleOnDemandItem)) {
            notify = true;
        }

        // Delete from stored list
        app.userInfoManager.deleteAudible(audibleOnDemandItem.id, "continue_listening");

        // Add to stored list
        app.userInfoManager.addAudible(audibleOnDemandItem, "continue_listening");

        if (notify) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Does nothing when the id is not stored, so observers hear only about real removals.
     */
    public void deleteAudible(String id) {
        if (app.userInfoManager.containsAudible(id, "continue_listening")) {
            app.userInfoManager.deleteAudible(id, "continue_listening");
            setChanged();
            notifyObservers();
        }
    }

    public boolean containsAudible(String id) {
        return app.userInfoManager.containsAudible(id, "continue_listening");
    }

    public boolean containsAudibles() {
        return app.userInfoManager.containsAudibles("continue_listening");
    }

    public int countAudibles() {
        return app.userInfoManager.countAudibles("continue_listening");
    }

    public ArrayList<AudibleOnDemandItem> getAudibles() {
        return app.userInfoManager.getAudibles("continue_listening");
    }

    public ArrayList<AudibleOnDemandItem> getAudibles(int maxCount) {
        return app.userInfoManager.getAudibles("continue_listening", maxCount);
    }

    public AudibleOnDemandItem getAudible(String id) {
        return app.userInfoManager.getAudible(id, "continue_listening");
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        try {
            // Only ON_DEMAND events are handled; other types, and states without a case, fall
            // through and do nothing.
            if (audioEvent.type == AudioEvent.AudioType.ON_DEMAND) {
                switch (audioEvent.state) {
                    case PLAYING: {
                        // If restored from cache and not scrubbed, set to stored position
                        AudibleOnDemandItem audibleItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleItem.id);

                        lastPlayedPlaylistIdx = app.playlistIdx;

                        if (onDemandInfo != null) {
                            // If resuming with less than 15 seconds remaining then jump to beginning

                            if (app.getOnDemandPosition() + 15000 >= onDemandInfo.duration) {
                                app.seekOnDemand(0);
                            } else if (app.getOnDemandPosition() == 0 && onDemandInfo.position > 0 && onDemandInfo.position + 15000 <= onDemandInfo.duration) {
                                app.seekOnDemand(onDemandInfo.position);
                            }
                        }

                        return;
                    }
                    case STOPPED: {
                        // If within 10 seconds of end then set position to end

                        AudibleOnDemandItem audibleItem = (AudibleOnDemandItem) app.playlist.get(lastPlayedPlaylistIdx);
                        OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleItem.id);

                        if (onDemandInfo != null) {
                            // Under 10 s remaining counts as finished: a duration of 300,000 and a
                            // position of 295,000 leave 5,000, so the stored position becomes the
                            // full duration.
                            if (onDemandInfo.duration - onDemandInfo.position < 10000) {
                                app.onDemandServiceBinder.infoManager.updateOnDemandInfo(audibleItem.id, onDemandInfo.duration, onDemandInfo.duration);
                            }
                        }

                        return;
                    }
                    case PROGRESS: {

                        if (audioEvent.data != null) {
                            // If progress has passed 30 seconds then add to continue listening list
                            // Remove from list if position passes end - 10 seconds
                            AudibleOnDemandItem audibleItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                            int progressMs = audioEvent.data.getInt("progressMs");
                            int durationMs = audioEvent.data.getInt("durationMs");

                            // Past 30 s the item is stored unless under 10 s remain, e.g. progress
                            // 250,000 of 255,000 deletes it; before 30 s it is re-added only if
                            // already stored, so an episode played for less than 30 s never enters
                            // the list.
                            if (progressMs > 30 * 1000) {
                                if (durationMs - progressMs < 10 * 1000) {
                                    deleteAudible(audibleItem.id);
                                } else {
                                    addAudible(audibleItem);
                                }
                            } else if (containsAudible(audibleItem.id)) {
                                addAudible(audibleItem);
                            }

                        }

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
