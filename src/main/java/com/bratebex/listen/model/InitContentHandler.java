/*
 * Fills caller-supplied station, settings, ad-call and brand objects from an init XML feed as a
 * SAX handler, and keeps the message, user id and error flag for the caller to read through its
 * getters. startElement clears the text buffer and handles the tags whose data is in attributes.
 * characters collects element text, and endElement writes that text into the shared objects for
 * leaf tags. Brand fields are only taken between the start and end of a brand element, because
 * their tag names are generic. The handler keeps parse state in fields, so each parse needs a
 * fresh instance.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// A handler class for parsing data contained in an init feed
public class InitContentHandler extends DefaultHandler {

	/**
	 * Tags are matched against localName, which SAX only fills in when the reader is
	 * namespace-aware; otherwise no branch would match.
	 */
	private final static String INIT_ITEM_TAG 						= "init";
	private final static String ERROR_ITEM_TAG						= "error";
	private final static String SETTINGS_ITEM_TAG 					= "settings";
	private final static String STATIONS_ITEM_TAG 					= "stations";
	private final static String STATION_ITEM_TAG 					= "station";
	private final static String SPLIT_ITEM_TAG 						= "split";
	private final static String POPUP_MESSAGE_ITEM_TAG 				= "popupMessage";
	private final static String USER_ID_ITEM_TAG 					= "userID";
	private final static String PODCASTS_TAG 						= "podcasts";
	private final static String AD_CALL_ITEM_TAG 					= "adcall";

	private static final String HQ_OPTIONS_TAG = "hqOptions";
	private static final String SHOULD_NAG_TAG = "shouldNag";
	private static final String SKIP_LOGIN_TAG = "skipLogin";
	private static final String APP_LOGIN_TYPE_TAG = "appLoginType";
	private static final String STREAM_PARAMS_TAG = "streamParams";
	private static final String EXPIRE_TAG = "expireTime";
	private static final String NEWSLETTER_TAG = "newsletter";
	private static final String SPAM_TAG = "spam";
	private static final String APP_INCENTIVE_TAG = "appIncentiveText";
	private static final String APP_RATE_ME_TITLE_TAG = "appRateMeTitle";
	private static final String APP_RATE_ME_MESSAGE_TAG = "appRateMeMessage";
	private static final String APP_RATE_ME_YES_TAG = "appRateMeYes";
	private static final String APP_RATE_ME_NO_TAG = "appRateMeNo";
	private static final String APP_RATE_ME_LATER_TAG = "appRateMeLater";
	private static final String APP_LANGUAGE_TAG = "appLanguage";
	private static final String APP_TYPE = "appType";
	private static final String DEEPLINK_TAG = "deeplink";

	private static final String APP_AUDIO_PREVIEW_LENGTH_TAG = "audioPreviewLength";
	private static final String APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG = "audioPreviewExpiryText";
	private static final String AUTOPLAY_TAG = "autoPlay";
	private static final String INTERSTITIAL_ID_TAG = "DFPAndroidId";
	private static final String BANNER_ID_TAG = "AndroidBannerAdId";
	private static final String TRANSITIONAL_ID_TAG = "AndroidTransitionalAdId";
	private static final String IS_PREMIUM_ENABLED_TAG = "isPremiumEnabled";
	private static final String APP_ADSWIZZ_INSTALL_ID_TAG = "adswizzinstallid";
	private static final String APP_ADSWIZZ_PLAYER_ID_TAG = "playerid";
	private static final String APP_ADSWIZZ_GDPR_TAG = "gdpr";


	/**
	 * Expects a numeric zone offset such as +0100 at the end of the text; a parse failure in
	 * endElement falls back to the current time.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * These results are read back through the getters once parsing has finished.
	 */
	public String popupMessage;
	public String toastMessage;
	public String popupMessageId;
	/**
	 * Stays null when the feed has no userID element, so the caller can keep a user id it already
	 * knows.
	 */
	public String userId = null;
	/**
	 * Only an error element sets this; it is never reset to false during a parse.
	 */
	public boolean error = false;


	//#### Brand ####
	private static final String BRAND_ITEM_TAG = "brand";
	/**
	 * This name and the brand names below are generic, so endElement only honours them while
	 * parsingBrandItem is true.
	 */
	private static final String BRAND_CODE_TAG = "code";

	private static final String BRAND_NAME_TAG					= "name";
	private static final String BRAND_COLOR_TAG 				= "color";
	private static final String BRAND_WHITE_LOGO_IMAGE_URL_TAG 	= "whiteLogoImageUrl";
	private static final String BRAND_SPLASH_LOGO_IMAGE_URL_TAG = "splashLogoImageUrl";
	private static final String BRAND_MOBILE_HERO_IMAGE_URL_TAG = "mobileHeroImageUrl";
	private static final String BRAND_WEBSITE_URL_TAG 			= "websiteUrl";
	private static final String BRAND_PRIVACY_URL_TAG 			= "privacyUrl";
	private static final String BRAND_TERMS_URL_TAG 			= "termsUrl";
	private static final String BRAND_STRAPLINE_TAG 			= "strapline";
	private static final String BRAND_TWITTER_URL_TAG 			= "twitterUrl";
	private static final String BRAND_FACEBOOK_URL_TAG 			= "facebookUrl";
	private static final String BRAND_PODCAST_CONTENT_PRIORITY_TAG 			= "podcastContentPriority";

	/**
	 * True between the start and end tags of the brand element.
	 */
	private boolean parsingBrandItem = false;
	//#### END Brand ####

	private StationItem station = null;
	/**
	 * characters may deliver one text node in several chunks, so text is appended here and cleared
	 * at every start tag.
	 */
	private StringBuffer buffer = new StringBuffer();
	/**
	 * These references belong to the caller and are filled in place; only StationItem objects are
	 * created here.
	 */
	private ArrayList<StationItem> stationItems;
	private SettingsItem settingsItem;
	private AdCallItem adCallItem;
	private BrandItem brandItem;

	/**
	 * stationItems, settingsItem and adCallItem are used without null checks, while brandItem may
	 * be null.
	 */
	public InitContentHandler(ArrayList<StationItem> stationItems, SettingsItem settingsItem, AdCallItem adCallItem, BrandItem brandItem) {
		this.stationItems = stationItems;
		this.settingsItem = settingsItem;
		this.adCallItem = adCallItem;
		this.brandItem = brandItem;
	}

	//**********************************************************************************************

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Drops the previous element's text so endElement sees only the text that follows this
		// tag.
		buffer.setLength(0);

		// Both init and error carry the message to show; only error also raises the flag.
		if (localName.equals(INIT_ITEM_TAG)) {
			toastMessage = atts.getValue("message");
		} else if (localName.equals(ERROR_ITEM_TAG)) {
			toastMessage = atts.getValue("message");
			error = true;
		} else if (localName.equals(STATIONS_ITEM_TAG)) {
			// Clearing the caller's list means that parsing again into the same list replaces its
			// stations instead of duplicating them.
			stationItems.clear();   // start with an empty stations array
		} else if (localName.equals(STATION_ITEM_TAG)) {
			// The station stays in the field so that the split elements that follow it can add to
			// it.
			station = new StationItem();    // create a new station item class
			station.add(atts);              // and add found attributes
			stationItems.add(station);      // then add it to array
		} else if (localName.equals(SPLIT_ITEM_TAG)) {
			// Relies on a preceding station element, because station is null until the first one
			// is seen.
			station.add(atts);              // add split info to recently created station item
		} else if (localName.equals(PODCASTS_TAG)) {
			try {
				// A missing or non-numeric "new" attribute makes parseInt throw
				// NumberFormatException, which leaves newPodcasts unchanged.
				settingsItem.newPodcasts = Integer.parseInt(atts.getValue("new"));
			} catch (NumberFormatException e) { }
		} else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
			// Only the id comes from the attribute; the message text is taken in endElement.
			popupMessageId = atts.getValue("id");
		} else if (localName.equals(BRAND_ITEM_TAG)) {
			parsingBrandItem = true;

		}
	}

	//**********************************************************************************************

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The catch only matters for the audioPreviewLength parse, since it is the only step that
		// throws; the other fields are unaffected. Brand branches come last, so a brand child
		// sharing a global tag name would be handled as the global setting.
		try {
			if (localName.equals(USER_ID_ITEM_TAG)) {
				userId = buffer.toString();
				Log.d("REG userId: " + userId);
			} else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
				popupMessage = buffer.toString();
			} else if (localName.equals(HQ_OPTIONS_TAG)) {
				// Yes/no flags compare case-insensitively, so "YES" gives true, while "1", an
				// empty value or anything else gives false.
				settingsItem.hqOptions = buffer.toString().equalsIgnoreCase("yes");
			} else if (localName.equals(SHOULD_NAG_TAG)) {
				settingsItem.shouldNag = buffer.toString().equalsIgnoreCase("yes");
			} else if (localName.equals(SKIP_LOGIN_TAG)){
				settingsItem.skipLogin = buffer.toString().equalsIgnoreCase("yes");
			} else if (localName.equals(APP_LOGIN_TYPE_TAG)){
				// Matching is exact and case-sensitive; an unknown value such as "Enabled" leaves
				// appLoginType as it was.
				String loginType = buffer.toString();
				if("enabled".equals(loginType))
					settingsItem.appLoginType = SettingsItem.AppLoginType.ENABLED;
				else if("optional".equals(loginType))
					settingsItem.appLoginType = SettingsItem.AppLoginType.OPTIONAL;
				else if("disabled".equals(loginType))
					settingsItem.appLoginType = SettingsItem.AppLoginType.DISABLED;
			} else if (localName.equals(STREAM_PARAMS_TAG)){
				settingsItem.streamParams = buffer.toString();
			} else if (localName.equals(EXPIRE_TAG)){
				try {
					// Text such as a timestamp ending in +0000 matches the pattern.
					settingsItem.expireTime = dateTimeFormat.parse(buffer.toString());
				} catch (Exception e) {
					settingsItem.expireTime = new Date(); // Expire immediately if can't parse it
				}
			} else if (localName.equals(NEWSLETTER_TAG)) {
				// Newsletter and spam use "1" instead of "yes", so "true" gives false here.
				settingsItem.newsletter = buffer.toString().equalsIgnoreCase("1");
			} else if (localName.equals(SPAM_TAG)) {
				settingsItem.spam = buffer.toString().equalsIgnoreCase("1");
			} else if (localName.equals(APP_INCENTIVE_TAG)){
				settingsItem.appIncentiveText = buffer.toString();
			} else if (localName.equals(APP_RATE_ME_TITLE_TAG)){
				settingsItem.appRateMeTitle = buffer.toString();
			} else if (localName.equals(APP_RATE_ME_MESSAGE_TAG)){
				settingsItem.appRateMeMessage = buffer.toString();
			} else if (localName.equals(APP_RATE_ME_YES_TAG)){
				settingsItem.appRateMeYes = buffer.toString();
			} else if (localName.equals(APP_RATE_ME_NO_TAG)){
				settingsItem.appRateMeNo = buffer.toString();
			} else if (localName.equals(APP_RATE_ME_LATER_TAG)){
				settingsItem.appRateMeLater = buffer.toString();
			} else if (localName.equals(APP_LANGUAGE_TAG)){
				settingsItem.appLanguage = buffer.toString();
			} else if (localName.equals(APP_AUDIO_PREVIEW_LENGTH_TAG)){
				// "30" becomes 30; text with surrounding whitespace, such as " 30", throws and is
				// ignored by the outer catch.
				settingsItem.audioPreviewLength = Integer.parseInt(buffer.toString());
			} else if (localName.equals(APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG)){
				settingsItem.audioPreviewExpiryText = buffer.toString();
			} else if (localName.equals(AUTOPLAY_TAG)){
				settingsItem.autoplay = buffer.toString().equalsIgnoreCase("yes");
			} else if (localName.equals(IS_PREMIUM_ENABLED_TAG)){
				settingsItem.isPremiumEnabled = buffer.toString().equalsIgnoreCase("yes");
			} else if (localName.equals(INTERSTITIAL_ID_TAG)){
				// Ad unit ids go to adCallItem rather than settingsItem.
				adCallItem.appAndroidInterstitialAdId = buffer.toString();
			} else if (localName.equals(BANNER_ID_TAG)){
				adCallItem.appAndroidBannerAdId = buffer.toString();
			} else if (localName.equals(TRANSITIONAL_ID_TAG)){
				adCallItem.appAndroidTransitionalAdId = buffer.toString();
			} else if (localName.equals(APP_ADSWIZZ_INSTALL_ID_TAG)){
				settingsItem.adswizzInstallId = buffer.toString();
			} else if (localName.equals(APP_ADSWIZZ_PLAYER_ID_TAG)){
				settingsItem.adswizzPlayerId = buffer.toString();
			} else if (localName.equals(APP_ADSWIZZ_GDPR_TAG)){
				String adswizzGdpr = buffer.toString();
				// Only lowercase "yes" sets the flag. Nothing here sets it back to false, so an
				// earlier true survives. The null check never fails, because toString never
				// returns null.
				if(adswizzGdpr != null && adswizzGdpr.equals("yes")) {
					settingsItem.adswizzGdpr = true;
				}
			} else if (localName.equals(APP_TYPE)){
				settingsItem.appType = buffer.toString();
			} else if (localName.equals(DEEPLINK_TAG)){
				settingsItem.deeplink = buffer.toString();
			} else if (localName.equals(BRAND_ITEM_TAG)) {
				// After this, the generic brand child names are ignored until another brand
				// element starts.
				parsingBrandItem = false;
			} else if (parsingBrandItem && localName.equals(BRAND_CODE_TAG)){
				// brandItem may be null, in which case each brand value is dropped.
				if(brandItem!=null) {
					brandItem.setCode(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_NAME_TAG)){
				if(brandItem!=null) {
					brandItem.setName(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_COLOR_TAG)){
				if(brandItem!=null) {
					brandItem.setColor(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_WHITE_LOGO_IMAGE_URL_TAG)){
				if(brandItem!=null) {
					brandItem.setWhiteLogoImageUrl(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_SPLASH_LOGO_IMAGE_URL_TAG)){
				if(brandItem!=null) {
					brandItem.setSplashLogoImageUrl(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_PRIVACY_URL_TAG)){
				if(brandItem!=null) {
					brandItem.setPrivacyUrl(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_TERMS_URL_TAG)){
				if(brandItem!=null) {
					brandItem.setTermsUrl(buffer.toString());
				}
			} else if (parsingBrandItem && localName.equals(BRAND_PODCAST_CONTENT_PRIORITY_TAG)){
				if(brandItem!=null) {
					brandItem.setPodcastContentPriority(buffer.toString());
				}
			}
		} catch (NumberFormatException e) {
			// an unparseable preview length is ignored
		}
	}

	//**********************************************************************************************

	@Override
	public void characters(char[] ch, int start, int length) {
		// This can run more than once for a single text node, hence the append.
		buffer.append(ch, start, length);
	}

	//**********************************************************************************************

	public String getPopupMessage() {
		return popupMessage;
	}

	//**********************************************************************************************

	public String getToastMessage() {
		return toastMessage;
	}

	//**********************************************************************************************

	public String getPopupMessageId() {
		return popupMessageId;
	}

	//**********************************************************************************************

	public String getUserId() {
		return userId;
	}

	//**********************************************************************************************

	public boolean getError() {
		// True only when an error element appeared; InitFeed adds its own flag for parser
		// exceptions.
		return error;
	}

}
