/*
 * Feeds parsed links to the shared DeepLinkManager singleton and checks the DeepLink it builds.
 * The first test covers the action, both path segments and the play flag for each form of link;
 * the second covers the decoded url query of web and login links and clearing the link with null.
 * Because the manager is a singleton, each setLink replaces the link that getDeepLink reads next.
 */
package com.bratebex.listen.model;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules links are read by: the host names the action, the path its station/show/episode and play, the query a web address. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRulesTest {

    @Test
    public void eachFormOfLinkGivesItsActionSegmentsAndPlay() {
        // The loop reads each row by position, and a null column is compared as the text "null".
        // The rows pin down the edge cases: a lone lowercase host such as radio is its own
        // segment1 with play true, a station path without /play gives play false, and the
        // capitalised Radio host falls to STATION_CODE.
        String[][] forms = {
                // link, action, segment1, segment2, play
                {"signal1://home", "HOME", "home", null, "true"},
                {"signal1://radio", "RADIO", "radio", null, "true"},
                {"signal1://radio/si1", "RADIO", "si1", null, "false"},
                {"signal1://radio/si1/play", "RADIO", "si1", null, "true"},
                {"signal1://si2", "STATION_CODE", "si2", null, "true"},
                {"signal1://Radio/si1", "STATION_CODE", "si1", null, "false"},
                {"signal1://podcast/42/42025/play", "PODCAST", "42", "42025", "true"},
                {"signal1://listenagain/7/play", "LISTEN_AGAIN", "7", null, "true"},
                {"signal1://boxset/sibx/9", "BOX_SET", "sibx", "9", "false"},
                {"signal1://brand/SI1/shows", "BRAND", "SI1", "shows", "false"},
                {"signal1:/shows", "NONE", "shows", null, "false"}};
        for (String[] form : forms) {
            DeepLinkManager.getInstance().setLink(Uri.parse(form[0]));
            DeepLink link = DeepLinkManager.getInstance().getDeepLink();
            // Joining the four expected fields and the four actual fields into one string per row
            // makes a failure show the whole row at once, with the link as the message.
            assertEquals(form[0], form[1] + " " + form[2] + " " + form[3] + " " + form[4],
                    link.action + " " + link.segment1 + " " + link.segment2 + " " + link.play);
        }
    }

    @Test
    public void webAndLoginLinksCarryTheDecodedAddressAfterTheFirstEquals() {
        DeepLinkManager.getInstance().setLink(Uri.parse("signal1://web?url=http%3A%2F%2Fhost%2Fpage%3Fa%3D1"));
        assertEquals("http://host/page?a=1", DeepLinkManager.getInstance().getDeepLink().getUrl());
        DeepLinkManager.getInstance().setLink(Uri.parse("signal1://login?url=http%3A%2F%2Fhost%2Fsign-in"));
        assertEquals(DeepLinkActionType.LOGIN, DeepLinkManager.getInstance().getDeepLink().action);
        assertEquals("http://host/sign-in", DeepLinkManager.getInstance().getDeepLink().getUrl());
        DeepLinkManager.getInstance().setLink(null);
        assertEquals(false, DeepLinkManager.getInstance().hasLink());
    }
}
