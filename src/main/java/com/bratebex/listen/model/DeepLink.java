/*
 * Parsed form of a deep-link URI: the action, the host, the first two path segments, a play flag
 * and the URL-decoded query. The constructor does all the parsing, and getUrl later takes the part
 * of the decoded query after its first '='.
 */
package com.bratebex.listen.model;

import java.net.URLDecoder;

public class DeepLink
{
    public DeepLinkActionType action;

    public String segment1;
    public String segment2;
    public String host;
    public String query;
    public boolean play = false;

    public boolean fromBlocksFeed = false;

    public DeepLink(DeepLinkActionType action, String host, String uriPath, String uriQuery)
    {
        this.action = action;
        // uriPath must be non-null. Example: "/show/abc/play" splits to ["", "show", "abc",
        // "play"], giving segment1 "show", segment2 "abc" and play true.
        String[] segments = uriPath.split("/");
        this.host = host;

        // An empty path or "/" leaves at most one segment, so the host stands in as segment1 and
        // play is set.
        if (segments == null || segments.length <= 1) {
            segment1 = host;
            play = true;
        }

        if (segments != null && segments.length > 1) { segment1 = segments[1]; }
        if (segments != null && segments.length > 2) {
            // "play" in the second position sets the flag and leaves segment2 null.
            if (segments[2].equals("play")) {
                play = true;
            } else {
                segment2 = segments[2];
            }
        }
        if (segments != null && segments.length > 3) {
            if (segments[3].equals("play")) { play = true; }
        }

        if(uriQuery != null) {
            try {
                // If decoding throws, the stack trace is printed and query stays null.
                query = URLDecoder.decode(uriQuery, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        String url = null;

        if(query != null) {
            try {
                int i = query.indexOf('=');
                url = query.substring(i + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    public String getHost() { return host; }

    public boolean isFromBlocksFeed() {
        return fromBlocksFeed;
    }

    public void setFromBlocksFeed(boolean fromBlocksFeed) {
        this.fromBlocksFeed = fromBlocksFeed;
    }

    @Override
    public String toString() {
        // action must be non-null, since name() is called on it.
        return "DeepLink{" +
                "action='" + action.name() + '\'' +
                ", segment1='" + (segment1 == null ? "null" : segment1) + '\'' +
                ", segment2='" + (segment2 == null ? "null" : segment2) + '\'' +
                ", query='" + (query == null ? "null" : query) + '\'' +
                ", play='" + play + '\'' +
                ", fromBlocksFeed='" + fromBlocksFeed + '\'' +
                '}';
    }
}
