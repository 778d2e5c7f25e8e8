/*
 * Checks, through MediaIDHelper and QueueHelper, how a media id of the form
 * category/musicId|musicType is split and how an item is found in a queue built from metadata. The
 * first test parses ids with and without a category or type, and the second builds a two-item
 * queue and looks items up by their full id.
 */
package com.renvolia.framework.androidauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a car's pick is read by: "category/musicId|musicType", and where that item stands in the play queue. */
@RunWith(RobolectricTestRunner.class)
public class MediaIdRulesTest {

    @Test
    public void aPickSplitsIntoItsCategoryMusicIdAndType() {
        // The part before the slash is the category, and the rest keeps its bar; the text after
        // the bar, "od", is the type.
        String pick = "__AUDIBLES__/43012&43|od";
        assertArrayEquals(new String[] {"__AUDIBLES__", "43012&43|od"}, MediaIDHelper.extractBrowseCategoryFromMediaID(pick));
        assertEquals("43012&43", MediaIDHelper.extractMusicIDFromMediaID(pick));
        assertEquals(MetaDataHelper.MUSIC_TYPE_OD, MediaIDHelper.extractMusicTypeFromMediaID(pick));
        // A queue item's id has no category; an id without a type has none.
        assertEquals("si2_north&si2", MediaIDHelper.extractMusicIDFromMediaID("si2_north&si2|live"));
        assertEquals(MetaDataHelper.MUSIC_TYPE_LIVE, MediaIDHelper.extractMusicTypeFromMediaID("si2_north&si2|live"));
        // With no bar there is no type, so the result is null.
        assertNull(MediaIDHelper.extractMusicTypeFromMediaID("__ALL_STATION__/si1"));
    }

    @Test
    public void theQueueIndexIsThePositionOfTheItemWithThatId() {
        ArrayList<MediaSessionCompat.QueueItem> queue = QueueHelper.convertToQueue(Arrays.asList(
                MetaDataHelper.createMediaMetaData("si1|live", 0, null, null, "Signal One"),
                MetaDataHelper.createMediaMetaData("si2|live", 0, null, null, "Signal Two")));
        // Queue ids follow list order from zero, so the second item has id 1.
        assertEquals(1, queue.get(1).getQueueId());
        assertEquals(1, QueueHelper.getMusicIndexOnQueue(queue, "si2|live"));
        // The lookup compares the whole id with its type, so "si2|od" finds nothing and gives -1.
        assertEquals(-1, QueueHelper.getMusicIndexOnQueue(queue, "si2|od"));
    }
}
