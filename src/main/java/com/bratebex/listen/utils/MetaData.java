/*
 * Turns three kinds of stream metadata text into string maps keyed by fixed names such as
 * streamTitle and streamUrl. The first parser reads a semicolon-separated list of key='value'
 * items. The second reads the last entry of a JSON metadata-list and splits its comma-separated
 * fields. The third takes a trailing http URL out of a tag string. The methods share no state.
 */
package com.bratebex.listen.utils;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaData  {

    /**
     * Null input gives an empty map. Any exception during the loop is swallowed, so the returned
     * map holds whatever keys were added before the failure.
     */
    public static HashMap<String, String> parseMetaData(String metaData){
        HashMap<String, String> metaDataHashMap = new HashMap<>();

        if(metaData != null) {
            try {
                String[] items = metaData.split(";");
                for (int i = 0; i < items.length; i++) {
                    if (items[i].startsWith("StreamTitle='")) {
                        // The value is everything between the item's first and last single quote,
                        // so quotes inside it are kept; e.g. StreamTitle='It's On' gives It's On.
                        metaDataHashMap.put("streamTitle", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    } else if (items[i].startsWith("StreamUrl='")) {
                        String value = items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1));

                        // A value starting with http is kept as a URL. Any other value is read as
                        // &-separated key=value pairs, and only the Time= pair is kept.
                        if (value.startsWith("http")) {
                            metaDataHashMap.put("streamUrl", value);

                            // Use the last path segment of the URL as the event ID
                            try {
                                URI uri = new URI(value);
                                String[] path = uri.getPath().split("/");
                                // For a URL whose path is /events/42, the split gives "", "events"
                                // and "42", so eventId becomes 42. If the URI fails to parse,
                                // eventId is simply left out.
                                String adID = path[path.length-1];
                                metaDataHashMap.put("eventId", adID);
                            } catch (Exception ex) {
                            }
                        } else {
                            String[] values = value.split("&");
                            for (int j = 0; j < values.length; j++){
                                if (values[j].startsWith("Time=")){
                                    String time = new String(values[j]);
                                    // Keeps the text after the first '='; e.g. Time=12:30 gives
                                    // 12:30.
                                    time = time.substring(time.indexOf('=',0)+1);
                                    metaDataHashMap.put("time", time);
                                }
                            }
                        }
                    } else if (items[i].startsWith("durationMilliseconds='")) {
                        metaDataHashMap.put("durationMilliseconds", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    } else if (items[i].startsWith("insertionType='")) {
                        metaDataHashMap.put("insertionType", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    } else if (items[i].startsWith("metadata='")) {
                        // A metadata item is stored under adswizzContext when its text contains
                        // that word anywhere. Otherwise it is stored under bonusSongMetadata.
                        if (items[i].contains("adswizzContext")) {
                            String adswizzContext = items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1));
                            Log.d("IMD", "adswizzContext: " + adswizzContext);
                            metaDataHashMap.put("adswizzContext", adswizzContext);
                        } else {
                            metaDataHashMap.put("bonusSongMetadata", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                        }
                    } else if (items[i].startsWith("adswizzContext='")) {
                        metaDataHashMap.put("adswizzContext", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    } else if (items[i].startsWith("bonusSongMetadata='")) {
                        metaDataHashMap.put("bonusSongMetadata", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    } else if (items[i].startsWith("adId='")) {
                        metaDataHashMap.put("adId", items[i].substring(items[i].indexOf('\'',0)+1, items[i].lastIndexOf('\'',items[i].length()-1)));
                    }
                }
            } catch (Exception e) {
            }
        }

        return metaDataHashMap;
    }

    /**
     * Unlike parseMetaData, this returns null for null input or for any parse exception. Each
     * item's value is the text between its first and last double quote. An item starting with url
     * fills streamUrl, and one starting with title fills streamTitle.
     */
    public static HashMap<String, String> parseChromecastMetaData(String chromecastMetadata) {
        if (chromecastMetadata != null) {
            try {

                JSONObject chromeCastJSONObject = new JSONObject(chromecastMetadata);
                JSONArray mediaInfo = chromeCastJSONObject.getJSONArray("metadata-list");
                // Only the last list entry is read. An empty metadata-list makes the index -1,
                // which throws, so the method returns null.
                String imdString = mediaInfo.getJSONObject(mediaInfo.length() - 1).getString("metadata");
                String[] items = imdString.split(",");
                String value;
                HashMap<String, String> metaDataHashMap = new HashMap<>();
                for (String item : items) {
                    // An item with no double quote makes indexOf return -1, so the substring
                    // throws. That discards the whole map, and null is returned.
                    value = item.substring(item.indexOf('"', 0) + 1, item.lastIndexOf('"', item.length() - 1));
                    if (item.startsWith("url")) {
                        metaDataHashMap.put("streamUrl", value);
                    } else if (item.startsWith("title")) {
                        metaDataHashMap.put("streamTitle", value);
                    }
                }
                return metaDataHashMap;
            } catch (Exception e) {
                Log.e("IMD", "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    public static HashMap<String, String> parseHLSMetaData(String HSLMetadata) {
        if (HSLMetadata != null) {
            try {
                HashMap<String, String> metaDataHashMap = new HashMap<>();
                if (HSLMetadata.startsWith("id:WXXX")) {
                    int httpIndex = HSLMetadata.lastIndexOf("http");
                    String value = HSLMetadata.substring(httpIndex);
                    metaDataHashMap.put("streamUrl", value);
                }
                return metaDataHashMap;
            } catch (Exception e) {
                Log.e("IMD", "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }
}
