/*
 * Fetches the init feed, attaches or removes the Authorization header before each request, and
 * passes any returned auth headers to the application. parseData runs InitContentHandler over the
 * response, which fills the public station, settings, ad and brand objects in place. It then
 * applies saved locations to multi-location stations. When an auth token exists, parseData starts
 * the premium status feed and observers hear about it through update() once that feed reports.
 * With no token, observers are notified straight away. The remaining methods are lookups over the
 * parsed stations and user state.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InitFeed extends Feed implements Observer {

	private static final String TAG = "InitFeed";
	/**
	 * Targeted ads are on when this substring appears anywhere in streamParams.
	 */
	private static final String TARGETED_ADS_ENABLED_PARAM = "aw_0_req.gdpr=true";

	/**
	 * A new handler is given these same objects on each parse and fills them in place; the
	 * stations tag clears the list first.
	 */
	public ArrayList<StationItem> stationItems = new ArrayList<>();
	public SettingsItem settingsItem = new SettingsItem();
	public AdCallItem adCallItem = new AdCallItem();
	public BrandItem brandItem = new BrandItem();

	public String popupMessage, toastMessage, popupMessageId;
	/**
	 * Only overwritten by a response that contains a userID, or by setUserId; the value "-1"
	 * counts as logged out.
	 */
	private String userId = null;
	public boolean error = false;
	/**
	 * The same instance is reused for every request; startPremiumStatusFeed stops it before it is
	 * configured again.
	 */
	public PremiumStatusFeed premiumStatusFeed = new PremiumStatusFeed();
	/**
	 * Set only after a parse completes without exception, and never set back to false here.
	 */
	public boolean dataParsed = false;

	@Override
	public void startFeed() {
		Log.d(TAG, "startFeed() - InitFeed");
		// The token is read on every start, so the header follows login and logout between
		// refreshes.
		String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
		if(authToken != null){
			Log.d(TAG, "Adding Authorization header");
			replaceHeader("Authorization", authToken);
		} else {
			Log.d(TAG, "Deleting Authorization header");
			removeHeader("Authorization");
		}
		super.startFeed();
	}

	@Override
	public void handleHeaders(Headers headers) {
		Log.d(TAG, "handleHeaders() - InitFeed");
		if(headers!=null) {
			Log.d(TAG, "headers: " + headers.names());

			String authToken = null;
			// A missing header leaves null, which is still passed on to setAuthorizationInfo.
			if(headers.get("X-Authorization") != null)
				authToken = headers.get("X-Authorization");

			String warningCode = null;
			if(headers.get("X-Warning") != null)
				warningCode = headers.get("X-Warning");

			// Stays 0 when the header is missing or is not a number, for example "abc".
			long expiry = 0;
			if(headers.get("X-Authorization-Expiry") != null){
				try {
					expiry = Long.parseLong(headers.get("X-Authorization-Expiry"));
				} catch (Exception e){}
			}

			// Runs whenever headers exist, even when all three values are null or 0.
			ListenMainApplication.getInstance().setAuthorizationInfo(authToken, warningCode, expiry);
		}
	}

	/**
	 * Synchronized so that the parse and the copying of its results into these fields happen under
	 * the feed's lock.
	 */
	@Override
	public synchronized void parseData(InputSource inputSource) {
		Log.d(TAG, "parseData()");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Needed because the handler matches on localName, which is only set when namespaces are
		// processed.
		spf.setNamespaceAware(true);
		try {
			SAXParser parser = spf.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			try {
				// Turns off external entity resolution; parsers that don't support the features
				// raise SAXException, which is ignored.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser doesn't support these features
			}
			InitContentHandler handler = new InitContentHandler(stationItems, settingsItem, adCallItem, brandItem);
			xmlReader.setContentHandler(handler);
			xmlReader.parse(inputSource);

			popupMessage = handler.getPopupMessage();
			toastMessage = handler.getToastMessage();
			popupMessageId = handler.getPopupMessageId();
			// Keeps an already known user id when the response has no userID element.
			if (handler.getUserId() != null) {
				userId = handler.getUserId();
			}
			error = handler.getError();

			// Update stations that have multiple locations with the user's saved location
			Settings settings = ListenMainApplication.getInstance().locationSettings;
			// Each multi-location station gets the location saved under its root id, or its
			// default location if none is saved.
			for (StationItem stationItem : stationItems) {
				if (stationItem.hasMultipleLocations()) {
					String id = stationItem.getRootAttribute("id");
					if (settings.contains(id)) {
						stationItem.setCurrentStation(settings.getString(id));
					} else {
						// Default station location
						stationItem.setDefaultStation();
					}
				}
			}
			dataParsed = true;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			// On failure dataParsed keeps its old value and any partially filled data remains, but
			// observers are still notified below.
			error = true;
		}

		// Both branches end in a notification; with a token, it waits until the premium feed calls
		// update().
		if(ListenMainApplication.getInstance().getAuthorizationToken() != null) {
			// Get premium status for logged in users
			startPremiumStatusFeed(this);
		} else {
			setChanged();
			notifyObservers(settingsItem);
		}
	}

	//**********************************************************************************************

	public void startPremiumStatusFeed(Observer observer) {
		Log.d(TAG, "startPremiumStatusFeed()");
		// addObserver on java.util.Observable ignores an observer already registered, so repeated
		// calls don't cause duplicate callbacks.
		premiumStatusFeed.stopFeed();
		premiumStatusFeed.setMaxLoadErrors(0);
		premiumStatusFeed.setUpdateInterval(-1);
		premiumStatusFeed.addObserver(observer);
		Log.d(TAG, "url:"+APIManager.getPremiumStatusUrl());
		premiumStatusFeed.setUrl(APIManager.getPremiumStatusUrl());
		premiumStatusFeed.startFeed();
	}

	//**********************************************************************************************

	public StationItem[] getStations() {
		if (stationItems == null) {
			return null;
		}
		// Returns a snapshot array, so later changes to the list don't affect it.
		StationItem[] list = new StationItem[stationItems.size()];
		stationItems.toArray(list);
		return list;
	}

	//**********************************************************************************************

	public StationItem getStation(String stationId) {
		StationItem stationItem = null;
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem s = stationItems.get(i);
				// Root ids match case-insensitively, and alternate location ids are checked
				// through getLocation. The loop doesn't stop, so the last matching station wins.
				if (s.getRootAttribute("id").equalsIgnoreCase(stationId)) {
					stationItem = s;
				} else if (s.hasMultipleLocations()) {
					if (s.getLocation(stationId) != null) {
						stationItem = s;    // Check through other locations for a match
					}
				}
			}
		}
		return stationItem;
	}

	//**********************************************************************************************

	public StationItem getStation(int index) {
		if (index >= stationItems.size() || index < 0) {
			return null;
		}
		return stationItems.get(index);
	}

	//**********************************************************************************************

	public boolean containsStation(String stationId) {
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem s = stationItems.get(i);
				// Compares getAttribute("id"), whereas getStation(String) compares
				// getRootAttribute("id").
				if (s.getAttribute("id").equalsIgnoreCase(stationId)) {
					return true;
				}
			}
		}
		return false;
	}

	//**********************************************************************************************

	public StationItem getRootStation(String stationId) {
		// Falls back to the first station when no root id matches, and to null when the list is
		// empty.
		StationItem stationItem = stationItems.isEmpty() ? null : stationItems.get(0);    // Play the first station if none are requested
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem s = stationItems.get(i);
				if (s.getRootAttribute("id").equalsIgnoreCase(stationId)) {
					stationItem = s;
				}
			}
		}
		return stationItem;
	}

	//**********************************************************************************************

	public StationItem getRootStationByName(String stationName) {
		// Same fallback as getRootStation, but matches the root name case-insensitively.
		StationItem stationItem = stationItems.isEmpty() ? null : stationItems.get(0);    // Play the first station if none are requested
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem s = stationItems.get(i);
				if (s.getRootAttribute("name").equalsIgnoreCase(stationName)) {
					stationItem = s;
				}
			}
		}
		return stationItem;
	}

	//**********************************************************************************************

	public ArrayList<StationItem> getStationsByAppId(String appId) {
		ArrayList<StationItem> appStations = new ArrayList<StationItem>();
		for (int i = 0; i < stationItems.size(); i++) {
			StationItem stationItem = stationItems.get(i);
			String app = stationItem.getAttribute("app");
			// Stations without an app attribute are skipped.
			if (app != null && app.equalsIgnoreCase(appId)) {
				appStations.add(stationItem);
			}
		}
		return appStations;
	}

	//**********************************************************************************************

	public ArrayList<StationItem> getFeaturedStationsByApp(ArrayList<StationListItem> stations) {
		ArrayList<StationItem> featuredStations = new ArrayList<>();
		for (StationListItem slItem : stations) {
			// Each code is resolved through getStation(String), so alternate location codes also
			// match. Unknown or non-featured stations are dropped, and the input order is kept.
			StationItem stationItem = this.getStation(slItem.stationCode);
			if (stationItem != null && stationItem.isFeatured()) {
				featuredStations.add(stationItem);
			}
		}
		return featuredStations;
	}

	//**********************************************************************************************

	public boolean displayTargetedAds() {
		Log.d("TAR", "displayTargetedAds ()");
		// False when either settingsItem or streamParams is missing.
		if(settingsItem!=null && settingsItem.streamParams!=null) {
			Log.d("TAR", "streamParams: " + settingsItem.streamParams);
			if (settingsItem.streamParams.contains(TARGETED_ADS_ENABLED_PARAM)) {
				Log.d("TAR", "targetedAds: true");
				return true;
			} else {
				Log.d("TAR", "targetedAds: false");
				return false;
			}
		} else
		{
			Log.d("TAR", "targetedAds: false");
			return false;
		}
	}

	//**********************************************************************************************
	/* User Stuff */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isUserLoggedIn() {
		// A null id or the value "-1" both mean the user is not logged in.
		return userId != null && !userId.equals("-1");
	}

	public boolean isUserPremium() {
		// Null until the premium status feed has a result, which counts as not premium.
		PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();
		return premiumStatusItem != null && premiumStatusItem.isPremium();
	}

	public boolean isUserPremiumLapsed() {
		PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();
		return premiumStatusItem != null && premiumStatusItem.isLapsed();
	}

	public PremiumStatusItem getUserPremiumStatus() {
		return premiumStatusFeed.getPremiumStatusItem();
	}

	/* Brand Stuff */

	public String getBrandCode() {
		if(brandItem!=null){
			return brandItem.getCode();
		} else {
			return "Unknown";
		}
	}

	/* Observer */

	@Override
	public void update(Observable observable, Object o) {
		Log.d(TAG, "update()");
		// Only events from the premium status feed are forwarded; the try block only guards the
		// log line against a null status item.
		if(observable == premiumStatusFeed) {
			Log.d(TAG, "observable == premiumStatusFeed");
			try {
				Log.d(TAG, "premiumStatusItem: " + String.valueOf(premiumStatusFeed.getPremiumStatusItem().toString()));
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			}
			setChanged();
			// Sends the same settingsItem payload as the no-token branch of parseData.
			notifyObservers(settingsItem);
		}
	}

	//**********************************************************************************************
}
