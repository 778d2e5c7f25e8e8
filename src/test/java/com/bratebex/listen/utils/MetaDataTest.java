/*
 * Checks MetaData's two parsers: parseMetaData reads ICY key='value'; pairs, and
 * parseChromecastMetaData reads a JSON metadata-list.
 */
package com.bratebex.listen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream metadata rules that the play bar's now-playing text and the ad breaks rest on. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

    @Test
    public void icyMetadataGivesTitleAndEventIdFromTheUrl() {
        // The event id is the StreamUrl's last path segment, 42 here, and a Time= parameter in
        // StreamUrl gives the time key, 120 in the next assertion.
        HashMap<String, String> m = MetaData.parseMetaData("StreamTitle='Artist - Song';StreamUrl='http://ads.test/event/42';");
        assertEquals("Artist - Song", m.get("streamTitle"));
        assertEquals("42", m.get("eventId"));
        assertEquals("time 120", "120", MetaData.parseMetaData("StreamUrl='Time=120&x=1'").get("time"));
    }

    @Test
    public void chromecastMetadataReadsTheLastEntryAndFailsAsNull() {
        // Of the two entries only the last counts, giving New. An unquoted value makes the parser
        // return null instead of a partial map.
        HashMap<String, String> m = MetaData.parseChromecastMetaData(
                "{\"metadata-list\":[{\"metadata\":\"title=\\\"Old\\\"\"},{\"metadata\":\"url=\\\"http://x/1\\\",title=\\\"New\\\"\"}]}");
        assertEquals("New", m.get("streamTitle"));
        assertEquals("http://x/1", m.get("streamUrl"));
        assertNull(MetaData.parseChromecastMetaData("{\"metadata-list\":[{\"metadata\":\"title=broken\"}]}"));
    }
}
