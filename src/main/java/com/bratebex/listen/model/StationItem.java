/*
 * Holds a station configuration as a list of string maps: index 0 is the root entry with app-wide
 * values, and later indexes are individual stations or locations. Entries come in from parsed SAX
 * element attributes or from ready maps, and `currentStationIdx` picks which entry the attribute
 * getters read. Call `setCurrentStation` or `setDefaultStation` after loading; until then every
 * per-station getter reads the root entry at index 0. The URL getters fall back from the current
 * entry to the root entry.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class StationItem {
	private static final String TAG = "StationItem";
	/**
	 * Position 0 is the root entry; every lookup by station starts at index 1 so the root is never
	 * matched as a location.
	 */
	private ArrayList<Map<String, String>> stations;
	/**
	 * Starts at 0, so getters read the root entry until a station is selected.
	 */
	private int currentStationIdx;

	public StationItem() {
		stations = new ArrayList<Map<String, String>>();
		currentStationIdx = 0;
	}

	/**
	 * Only elements carrying an `id` attribute are stored, each as a map from qualified attribute
	 * name to value.
	 */
	public void add(Attributes station) {
		if (station.getValue("id")!=null) {
			Map<String, String> map = new HashMap<String, String>();
			for (int idx = 0; idx < station.getLength(); idx++) {
				map.put(station.getQName(idx), station.getValue(idx));
			}
			stations.add(map);
		}
	}

	/**
	 * `contains` compares maps by content, so a map equal to one already stored is not added
	 * twice.
	 */
	public void add(Map<String, String> station) {
		if (stations!=null && !stations.contains(station)) {
			stations.add(station);
		}
	}

	/**
	 * Scans from index 1 and keeps the last match; if no id matches, the current index stays
	 * unchanged.
	 */
	public void setCurrentStation(String currentStationId) {
		for (int idx = 1; idx < stations.size(); idx++) {
			Map<String, String> map = stations.get(idx);
			if (map.get("id").equals(currentStationId)) {
				currentStationIdx = idx;
			}
		}
	}

	/**
	 * Assumes at least one station follows the root entry.
	 */
	public void setDefaultStation() {
		currentStationIdx = 1;
	}

	public String getAttribute(String name) {
		Map<String, String> map = stations.get(currentStationIdx);
		return map.get(name);
	}

	/**
	 * Reads index 0 no matter which station is current.
	 */
	public String getRootAttribute(String name) {
		Map<String, String> map = stations.get(0);
		return map.get(name);
	}

	public String setRootAttribute(String name, String value) {
		Log.e(TAG, "setRootAttribute("+name+", "+value+")");
		Map<String, String> map = stations.get(0);
		return map.put(name, value);
	}

	public ArrayList<Map<String, String>> getStations() {
		return stations;
	}

	/**
	 * Only entries that have a `highQualityStreamUrl` key count as playable locations; they keep
	 * their stored order.
	 */
	public ArrayList<Map<String, String>> getLocations() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int idx = 1; idx < stations.size(); idx++) {
			Map<String, String> map = stations.get(idx);
			if (map.containsKey("highQualityStreamUrl")) {
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * Same filter as `getLocations`, then sorted by `name` with case ignored, so "alpha" comes
	 * before "Beta".
	 */
	public ArrayList<Map<String, String>> getLocationsAZ() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (int idx = 1; idx < stations.size(); idx++) {
			Map<String, String> map = stations.get(idx);
			if (map.containsKey("highQualityStreamUrl")) {
				list.add(map);
			}
		}
		Collections.sort(list, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> l1, Map<String, String> l2) {
				return l1.get("name").compareToIgnoreCase(l2.get("name"));
			}
		});
		return list;
	}

	/**
	 * Returns the first entry from index 1 whose id matches, or null.
	 */
	public Map<String, String> getLocation(String id) {
		for (int idx = 1; idx < stations.size(); idx++) {
			Map<String, String> map = stations.get(idx);
			if (map.get("id").equals(id)) {
				return map;
			}
		}
		return null;
	}

	public boolean hasMultipleLocations() {
		return stations.size() > 1;
	}

	/**
	 * True when there is at most one entry, which also keeps `getRootAttribute` from indexing an
	 * empty list; otherwise true only if the location settings hold the root id.
	 */
	public boolean isLocationSet() {
		Settings settings = ListenMainApplication.getInstance().locationSettings;
		return stations.size() <= 1 || settings.contains(this.getRootAttribute("id"));
	}

	public String getId() {
		return getAttribute("id");
	}

	public String getAppId() {
		return getAttribute("app");
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getDescription() {
		return getAttribute("description");
	}

	/**
	 * Accepts only a seven-character value starting with '#': "#FF8800" is returned, while "#FFF"
	 * or "red" become "#000000".
	 */
	public String getColor() {
		String color = getAttribute("color");
		if (color==null || !color.startsWith("#") || color.length()!=7) {
			color=  "#000000";
		} else {
			color = getAttribute("color");
		}
		return color;
	}

	public String getHqUrl() {
		return getAttribute("highQualityStreamUrl");
	}

	public String getLqUrl() {
		return getAttribute("lowQualityStreamUrl");
	}

	public String getHLSHqUrl() {
		return getAttribute("highQualityHLSStreamUrl");
	}

	public String getHLSLqUrl() {
		return getAttribute("lowQualityHLSStreamUrl");
	}

	public String getPremiumHqUrl() {
		return getAttribute("highQualityPremiumStreamUrl");
	}

	public String getPremiumLqUrl() {
		return getAttribute("lowQualityPremiumStreamUrl");
	}

	public String getPremiumHLSHqUrl() {
		return getAttribute("highQualityHLSPremiumStreamUrl");
	}

	public String getPremiumHLSLqUrl() {
		return getAttribute("lowQualityHLSPremiumStreamUrl");
	}

	/**
	 * Both HLS URLs must be present and start with "http"; one missing URL makes the result false.
	 */
	public boolean hasHLSUrls() {
		return getAttribute("lowQualityHLSStreamUrl") != null && getAttribute("highQualityHLSStreamUrl") != null && getAttribute("lowQualityHLSStreamUrl").startsWith("http") && getAttribute("highQualityHLSStreamUrl").startsWith("http");
	}

	public boolean hasPremiumUrls() {
		return getAttribute("lowQualityPremiumStreamUrl") != null && getAttribute("highQualityPremiumStreamUrl") != null && getAttribute("lowQualityPremiumStreamUrl").startsWith("http") && getAttribute("highQualityPremiumStreamUrl").startsWith("http");
	}

	public boolean hasPremiumHLSUrls() {
		return getAttribute("lowQualityHLSPremiumStreamUrl") != null && getAttribute("highQualityHLSPremiumStreamUrl") != null && getAttribute("lowQualityHLSPremiumStreamUrl").startsWith("http") && getAttribute("highQualityHLSPremiumStreamUrl").startsWith("http");
	}

	public String getHqChromecastUrl() {
		// Swaps the "BMUK_Android" marker in the stream URL for the Chromecast marker; a URL
		// without the marker is returned unchanged.
		return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast");
	}

	public String getLqChromecastUrl() {
		return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast");
	}

	public String getLqAndroidAuto() {
		return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto");
	}

	public String getHqAndroidAuto() {
		return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto");
	}

	// Falls back to the root entry when the current station has no http URL for the attribute
	private String getUrl(String attribute) {
		// Example: a station with no `listenbar` value, or one that does not start with "http",
		// gets the root entry's `listenbar` value, which may itself be null.
		String url = getAttribute(attribute);
		if (url == null || !url.startsWith("http")) {
			url = getRootAttribute(attribute);
		}
		return url;
	}

	public String getLogoUrl() {
		return getUrl("listenbar");
	}

	public String getLockscreenUrl() {
		return getUrl("lockscreenUrl");
	}

	public String getHeroUrl() {
		return getUrl("hero");
	}

	public String getSplashLogoUrl() {
		return getUrl("splashLogoUrl");
	}

	public String getHeaderLogoUrl() {
		return getUrl("headerWhiteLogo");
	}

	public String getTermsUrl() {
		return getUrl("termsUrl");
	}

	public String getPrivacyUrl() {
		return getUrl("privacyUrl");
	}

	public String getNielsenVcid() {
		return getAttribute("stationNielsenVcid");
	}

	public String getStudioEmail() {
		return getAttribute("studioEmail");
	}

	public boolean isLoginRequired() {
		String login = getAttribute("loginRequired");
		// Only the exact string "yes" counts; any other value or a missing one means no login.
		return login != null && login.equals("yes");
	}

	public String getLoginMessage() {
		return getAttribute("loginMessage");
	}

	public boolean isFeatured() {
		// Reads the flag from the root entry, not from the current station, and only "1" counts.
		String featured = getRootAttribute("stationFeatured");
		return featured != null && featured.equals("1");
	}

	public boolean isFeatured(final String app) {
		// Featured only when the given app id equals the current station's `app` value; a null app
		// gives false.
		if (app != null && app.equals(getAppId())) {
			return isFeatured();
		} else {
			return false;
		}
	}

	public boolean isHLS() {
		String lq = getAttribute("lowQualityHLSStreamUrl");
		String hq = getAttribute("highQualityHLSStreamUrl");
		return lq != null && lq.startsWith("http") && hq != null && hq.startsWith("http");
	}

	public boolean isPremiumHLS() {
		String lq = getAttribute("lowQualityHLSPremiumStreamUrl");
		String hq = getAttribute("highQualityHLSPremiumStreamUrl");
		return lq != null && lq.startsWith("http") && hq != null && hq.startsWith("http");
	}

	@Override
	public String toString() {
		return "StationItem{" + "id=" + this.getId()
			+ ", name=" + this.getName() + "}";
	}
}
