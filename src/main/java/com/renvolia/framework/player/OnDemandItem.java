package com.renvolia.framework.player;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One playable on-demand item (a podcast or listen-again episode): what the on-demand player
 * plays, and what Chromecast is sent when casting.
 */
public class OnDemandItem implements Serializable {

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String hqUrl;
    public String lqUrl;
    public String mimeType;
    public String remoteUrlForChromecast;
    public JSONObject chromecastCustomData;
    public HashMap<String, String> chromecastCustomMetadata;
}
