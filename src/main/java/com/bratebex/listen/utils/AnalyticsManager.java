/*
 * Sends screen views and events to Firebase Analytics through a singleton that holds the
 * FirebaseAnalytics instance once enabled, and defines string constants for event parameters,
 * categories, actions, labels and screen paths. setFirebaseAnalyticsEnabled must be called with
 * "true" before anything is tracked; until then the user id, page view and event methods only log
 * or do nothing. Page views all go through the one-argument sendPageView, for which the segment
 * overloads build a path, and also need MainActivity's current instance. sendEvent derives the
 * event name from the action and puts category, label and value into a bundle.
 */
package com.bratebex.listen.utils;

import android.os.Bundle;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager{

	private static final String TAG = "AnalyticsManager";

	// singleton instance
	private static AnalyticsManager instance;
	// analytic instances
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Method to get singleton instance of this class
	 * @return AnalyticsManager instance
	 */
	public static AnalyticsManager getInstance() {
		// Creates the instance on first use with no analytics attached.
		if(instance == null){
			instance = new AnalyticsManager();
		}
		return instance;
	}

	protected AnalyticsManager() {
	}

	/**
	 * Enable Firebase Analytics when the given flag is "true"
	 * @param firebaseAnalyticsEnabled "true" for enabled
	 */
	public void setFirebaseAnalyticsEnabled(final String firebaseAnalyticsEnabled) {
		Log.d(TAG, "FA firebaseAnalyticsEnabled: " + firebaseAnalyticsEnabled);
		// Only a case-insensitive "true" attaches analytics; null or any other value changes
		// nothing, so an instance already attached is kept.
		if (firebaseAnalyticsEnabled != null && firebaseAnalyticsEnabled.equalsIgnoreCase("true")) {
			instance.firebaseAnalytics = FirebaseAnalytics.getInstance(ListenMainApplication.getInstance().getApplicationContext());
		}
	}
	/**
	 * Set firebase UID to send with analytic events
	 * @param userId Users  UID.
	 */
	public void setFirebaseAnalyticsUserId(final String userId) {
		Log.d(TAG, "FA setFirebaseAnalyticsUserId(" + userId + ")");
		// Ignored when analytics has not been enabled yet.
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setUserId(userId);
		}
	}

	/** Define parameters expected by our FA tracker */
	public static class FirebaseAnalyticsParam {

		protected FirebaseAnalyticsParam() {

		}

		/**
		 * Bundle keys under which sendEvent stores the category, label and value.
		 */
		public static final String CATEGORY = "category";
		public static final String LABEL = "label";
		public static final String VALUE = "value";
	}

	/**
	 * Category strings for events; sendEvent stores the category unchanged under the "category"
	 * key.
	 */
	public static class Category {

		protected Category() {
		}

		public static final String ADVERT = "advert";
		public static final String DRAWER = "drawer";
		public static final String MENU = "menu";
		public static final String QUEUE = "queue";
		public static final String SETTINGS = "settings";
		public static final String STREAM = "stream";
		public static final String STATION_LIST = "station list";
		public static final String LISTEN_AGAIN = "listen again";
		public static final String BOX_SET = "box set";
		public static final String LOGIN = "login";
		public static final String HARDWARE = "hardware";
		public static final String FEED = "feed";
		public static final String PREMIUM_PROMPT = "premium_prompt";
		public static final String PREMIUM_SOURCE = "premium_source";
		public static final String PODCAST = "podcast";
		public static final String SESSION = "session";
		public static final String SKIP = "skip";
	}

	/**
	 * Action strings; sendEvent turns each into an event name by replacing spaces with
	 * underscores, e.g. "logged in" becomes "logged_in", while other characters are kept.
	 */
	public static class Action {

		protected Action() {
		}

		public static final String ALEX_ACCOUNT_LINK_ENABLED = "alexa account link enabled";
		public static final String PLAY = "play";
		public static final String TAB = "tab";
		public static final String STATION = "station";
		public static final String SHOW = "show";
		public static final String REORDER = "reorder";
		public static final String TIMEOUT = "timeout";
		public static final String HEADPHONES = "headphones";
		public static final String LOGGED_IN = "logged in";
		public static final String DELETE = "delete";
		/**
		 * Becomes the event name "Skipped_Arist_&_Track" in sendEvent, with the ampersand left in
		 * place.
		 */
		public static final String SKIPPED_AT = "Skipped Arist_&_Track";
		public static final String STATION_SKIPPED_AT = "Station Skipped Arist_&_Track";
		public static final String SKIP_STATION = "Skip Station";
		/**
		 * sendEvent never sends this action or SESSION_START to Firebase; it writes an error log
		 * line instead.
		 */
		public static final String SESSION_DURATION = "session duration";
		public static final String SESSION_START = "session start";
		public static final String AUTO_START = "auto start";

		public static final String OPEN = "open";
		public static final String CLOSE = "close";
		public static final String CLOSED = "closed";
		public static final String LATER = "later";
		public static final String SLEEP_TIMER = "sleep timer";
		public static final String MESSAGE_STUDIO = "message studio";
		public static final String ROUTES = "routes";
		public static final String SHARE = "share";
		public static final String REGION_SELECTION = "region selection";
		public static final String REGISTERED = "registered";
		public static final String SETTINGS_PROMO = "settings promo";
		public static final String GENERIC_ONBOARDING = "generic onboarding";
		public static final String DRAWER = "drawer";
		public static final String STREAM_DURATION = "stream duration";
		public static final String STREAM_START = "stream start";
		public static final String STREAM_STOP = "stream stop";
		public static final String STREAM_ERROR = "stream error";
		public static final String PLAYLIST = "playlist";
		public static final String SKIP_TYPE = "Skip Type";
		public static final String SKIP = "skip";
		public static final String SKIPPED = "skipped";
		public static final String FORGOT_PASSWORD = "forgot password";
		public static final String CAR_MODE = "car mode";
		public static final String CAST = "cast";
		public static final String HQ_AUDIO = "hq audio";
		public static final String VIEW = "view";
		public static final String BUTTON = "button";
	}

	/**
	 * Label strings for events; sendEvent stores the label unchanged under the "label" key.
	 */
	public static class Label {

		protected Label() {
		}

		public static final String RCS_SKIP = "RCSSkip";
		public static final String HLS_SKIP = "HLSSkip";
		public static final String ANDROID_AUTO = "Android Auto";
		public static final String INTERSTITIAL = "interstitial";
		public static final String HOME = "home";
		public static final String STATIONS = "stations";
		public static final String PODCASTS = "podcasts";
		public static final String SHOWS = "shows";
		public static final String PLAY_ALL = "play all";
		public static final String INSTREAM = "instream";
		public static final String ON = "on";
		public static final String OFF = "off";
		public static final String DETECTED = "detected";
		public static final String OPEN = "open";
		public static final String CLOSE = "close";
		public static final String LATER = "later";
		public static final String TRIAL = "Trial";
		public static final String SETTINGS = "settings";
		public static final String PAYMENT = "Payment";
	}

	/**
	 * Screen path strings. Most start and end with "/", so the segment overloads of sendPageView
	 * can append "segment/" directly; BRAND_SHOWS has no slashes and WEB ends with a query key.
	 */
	public static class ScreenUrl {

		protected ScreenUrl() {
		}

		public static final String HOME = "/home/";
		public static final String STATIONS = "/stations/";
		public static final String LOGIN = "/login/";
		public static final String LOGIN_PASSWORD = "/login/password/";
		public static final String LOGIN_FORGOT_PASSWORD = "/login/password/forgot/";
		public static final String LOGIN_REGISTER = "/login/register/";
		public static final String LOGIN_CONSENT = "/login/register/consent/";
		public static final String SETTINGS = "/settings/";
		public static final String BRAND = "/brand/";
		public static final String BRAND_SHOWS = "shows";
		public static final String BOX_SET = "/boxset/";
		public static final String LISTEN_AGAIN = "/listenagain/";
		public static final String DRAWER = "/drawer/";
		public static final String SLEEP_TIMER = "/sleeptimer/";
		public static final String QUEUE = "/queue/";
		public static final String SHOWS = "/shows/";
		public static final String INSTREAM = "/instream/";
		public static final String INTERSTITIAL = "/interstitial/";
		public static final String PODCAST = "/podcast/";
		public static final String WEB = "/web/?url=";
		public static final String CAR_MODE = "/carmode/";

		public static final String HOME_STATIONS = "/home/stations/";
	}

	/**
	 * Track the screen event in FA
	 * @param url String of page being viewed
	 */
	public void sendPageView(String url) {
		// Needs both enabled analytics and a live MainActivity, since the screen is reported
		// against that activity; otherwise the call is skipped without logging.
		if (firebaseAnalytics != null && MainActivity.getMainActivityInstance() != null) {
			Log.d(TAG, "FA setCurrentScreen(" + MainActivity.getMainActivityInstance().getClass()
				.getSimpleName() + ", " + url + ")");
			firebaseAnalytics.setCurrentScreen(MainActivity.getMainActivityInstance(), url, null);
		}
	}

	/**
	 * Track the screen event in FA
	 * @param url String of page being viewed
	 * @param segment1 String to append to URL, followed by "/"
	 */
	public void sendPageView(String url, String segment1) {
		// Appends the segment and a slash, e.g. "/brand/" with "abc" becomes "/brand/abc/".
		sendPageView(
			new StringBuilder(url)
				.append(segment1)
				.append("/")
				.toString());
	}

	/**
	 * Track the screen event in FA
	 * @param url String of page being viewed
	 * @param segment1 String to append to URL, followed by "/"
	 * @param segment2 String to append after segment1, followed by "/"
	 */
	public void sendPageView(String url, String segment1, String segment2) {
		// For example "/brand/", "abc" and "shows" become "/brand/abc/shows/".
		sendPageView(
			new StringBuilder(url)
				.append(segment1)
				.append("/")
				.append(segment2)
				.append("/")
				.toString());
	}

	/**
	 * Track an event in FA
	 * @param category analytic category
	 * @param action   analytic action
	 * @param label    analytic label
	 * @param value    analytic value
	 */
	public void sendEvent(final String category, final String action, final String label, final long value) {
		// The call is logged even when analytics is not enabled.
		Log.d(TAG, "sendEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
		if (firebaseAnalytics != null) {
			final String eventName = action.replace(" ", "_");

			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalyticsParam.CATEGORY, category);
			bundle.putString(FirebaseAnalyticsParam.LABEL, label);
			// The value is always put in the bundle, so a zero value is sent as 0 rather than left
			// out.
			bundle.putLong(FirebaseAnalyticsParam.VALUE, value);

			// we don't want these duplicated for Firebase
			if(!action.equals(Action.SESSION_START) && !action.equals(Action.SESSION_DURATION)) {
				Log.d(TAG, "FA " + eventName + " " + bundle.toString());
				firebaseAnalytics.logEvent(eventName, bundle);
			} else {
				Log.e(TAG, "FA Blocking "+eventName+" as this is handled by default in Firebase Analytics");
			}
		}
	}
}
