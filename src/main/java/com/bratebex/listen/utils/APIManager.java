/*
 * Builds the URLs and request bodies the app sends to its backend and to a few public endpoints,
 * all from static state. Setters hold the API base URL, subscriptions URL, app id, device id and
 * region, and several of them also persist the value to the application's settings. Every getter
 * concatenates that state with its own path and query, so the setters must run first; a field
 * still null shows up as the text "null" inside the URL. The init URL is assembled by helpers
 * called in a fixed order, ending with the only segment that opens a query string.
 */
package com.bratebex.listen.utils;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {
	
	////////////////////////////
	//// CLASS VARIABLES ///////
	//////////////////////////// 

	private static String deviceId = null;
	/**
	 * Path segments such as "verify/" are appended straight after this value, so it needs a
	 * trailing slash to form valid paths.
	 */
	private static String apiSslUrl = null;
	private static String subscriptionsUrl = null;
	/**
	 * baseAppId keeps the id as given, while appId adds a platform suffix; region-scoped and
	 * catalogue queries use the former, device paths the latter.
	 */
	private static String baseAppId = null;
	private static String appId = null;
	/**
	 * Starts as "GB"; setRegionCode ignores null, so this keeps either the default or the last
	 * non-null region.
	 */
	private static String regionCode = "GB";

	
	/////////////////////////
	//// SET METHODS ///////
	/////////////////////////
	
	public static void setApiSslUrl(String apiSslUrl) {
		APIManager.apiSslUrl = apiSslUrl;
		ListenMainApplication application = ListenMainApplication.getInstance();
		application.settings.set("apiSslUrl", apiSslUrl);
		application.settings.save();
	}

	public static void setSubscriptionsUrl(String subscriptionsUrl) {

        // The access_key placeholder query is removed so the subscription getters can start their
        // own query with "?".
        APIManager.subscriptionsUrl = subscriptionsUrl.replace("?access_key=YOUR_ACCESS_KEY","");
        ListenMainApplication application = ListenMainApplication.getInstance();
        application.settings.set("subscriptionsUrl", subscriptionsUrl);
        application.settings.save();
    }

    public static void setAppId(String appId) {
        APIManager.baseAppId = appId;
        // For example setAppId("abc") sets baseAppId to "abc" and appId to "abc_and".
        APIManager.appId = appId + "_and";
        ListenMainApplication application = ListenMainApplication.getInstance();
        application.settings.set("baseAppId", baseAppId);
        application.settings.set("appId", APIManager.appId);
        application.settings.save();
    }

	public static void setRegionCode(String regionCode) {
		if (regionCode != null) {
			APIManager.regionCode = regionCode;
		}
	}

	public static String getRegionCode() {
		return regionCode;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getBaseAppId() {
		return baseAppId;
	}

	public static void setDeviceId(String deviceId) {
		APIManager.deviceId = deviceId;
	}
	

	/////////////////////////
	//// API METHODS ///////
	/////////////////////////
	
	// Init
	public static String getInitUrl(Location location, String deviceUserId) {
        // Order matters: path segments come first and addAdswizzGdpr opens the query last, giving
        // for example base + "init/D/abc_and/51.5,-0.1/-1/AD/carrier?awsdk=true".
        StringBuilder initUrlBuilder = new StringBuilder();
        addInitParameters(initUrlBuilder, location, deviceUserId);
        addCarrierName(initUrlBuilder);
        addAdswizzGdpr(initUrlBuilder);

        Log.d("Init URL: "+initUrlBuilder.toString());
        return initUrlBuilder.toString();
	}

    // Init
    public static String getInitUrl(Location location, String deviceUserId, String universalLinkID) {
        StringBuilder initUrlBuilder = new StringBuilder();
        addInitParameters(initUrlBuilder, location, deviceUserId);
        // Same as the overload above but with one extra "/fingerprint,linkId" segment placed
        // before the carrier.
        addUniversalLinkId(initUrlBuilder,universalLinkID);
        addCarrierName(initUrlBuilder);
        addAdswizzGdpr(initUrlBuilder);

        Log.d("Init URL: "+initUrlBuilder.toString());
        return initUrlBuilder.toString();
    }

	// Verify
	public static String getVerifyUrl(String emailAddress) {
		try {
			return apiSslUrl + "verify/"+ deviceId + "/"+ appId + "/"+ URLEncoder.encode(emailAddress, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Logout
	public static String getLogoutUrl(String deviceUserId) {
		Log.d("Logout URL: "+apiSslUrl + "logout/"+ deviceId + "/"+ appId + "/"+ deviceUserId);
		return apiSslUrl + "logout/"+ deviceId + "/"+ appId + "/"+ deviceUserId;
	}

	// Reset password
	public static String getResetUrl(String emailAddress) {
		try {
			return apiSslUrl + "reset/"+ deviceId + "/"+ appId + "/"+ URLEncoder.encode(emailAddress, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Login
	public static String getLoginUrl() {
		Log.d("Login URL: "+apiSslUrl + "login/");
		return apiSslUrl + "login/";
	}
	
	// Register
	public static String getRegisterUrl() {
		return apiSslUrl + "register/";
	}

	public static String getSettingsSaveUrl(String stringDeviceUserId, boolean sendNewsFromListen, boolean sendNewsFromGlobal, boolean sendNewsFromPartners) {
		// Each flag becomes its own path segment as 1 or 0; for example true, false, true ends the
		// path with "/1/0/1".
		return apiSslUrl + "settings/save/"+ deviceId + "/"+ appId + "/"+ stringDeviceUserId +
				"/" + (sendNewsFromListen ? "1" : "0") + "/" + (sendNewsFromGlobal ? "1" : "0") + "/" + (sendNewsFromPartners ? "1" : "0");
	}

	// Instream
	public static String getInstreamUrl(String stationCode, String durationSeconds, String userType, String adswizzContext, String deviceUserId, String quality, Location location) {
		// A null user or "-1" means no signed-in user, and the segment and its slash are left out
		// rather than left empty.
		String pathDeviceUserId = "";
		if (deviceUserId != null && !deviceUserId.equals("-1")) {
			pathDeviceUserId = deviceUserId+"/";
		}

		try {
			// If encoding throws, the catch builds the same URL with the raw context instead.
			return apiSslUrl + "instream/"+ deviceId + "/"+ appId + "/"+ stationCode + "/"+ pathDeviceUserId + durationSeconds + "/"+ userType + "/adswizzContext="+ URLEncoder.encode(adswizzContext, StandardCharsets.UTF_8.toString()) + "/"+ quality;
		}
		catch (Exception e){
			return apiSslUrl + "instream/"+ deviceId + "/"+ appId + "/"+ stationCode + "/"+ pathDeviceUserId + durationSeconds + "/"+ userType + "/adswizzContext="+ adswizzContext + "/"+ quality;
		}
	}

	// Get app stations
	public static String getAppStationsUrl() {
		// Station-list endpoints share the "stationlist/{region}" path and differ only in query
		// filters; each asks for premium=1.
		return apiSslUrl + "stationlist/"+regionCode+"?AppCode="+baseAppId+"&StationType[]=radio&premium=1";
	}
	// Get box set stations
	public static String getBoxSetStationsUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?StationType[]=box%20set"+"&premium=1";
	}
	// Get currently listened to station
	public static String getCurrentStationUrl(String stationCode) {
		return apiSslUrl + "stationlist/"+regionCode+"?StationCode=" + stationCode+"&premium=1";
	}
	// Get all stations
	public static String getAllStationsUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?premium=1";
	}

	public static String getAggregatorAllStationsUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?include=brand&premium=1";
	}

	public static String getAllStationsAndRelatedUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?include=stationRelated&_o=az&premium=1";
	}

	public static String getAggregatorAppStationsUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?AppCode="+baseAppId+"&StationType[]=radio&include=brand&premium=1";
	}

	// Get box set stations
	public static String getAggregatorBoxSetStationsUrl() {
		return apiSslUrl + "stationlist/"+regionCode+"?StationType[]=box%20set&include=brand&premium=1";
	}

	public static String getAggregatorCurrentStationUrl(String stationCode) {
		return apiSslUrl + "stationlist/"+regionCode+"?StationCode=" + stationCode + "&include=brand&premium=1";
	}

	public static String getAggregatorAllStationsAndRelatedUrl() {
		// A null region drops the region segment so the list is requested without one.
		if (regionCode == null) {
			return apiSslUrl + "stationlist?include=stationRelated,brand&_o=az&premium=1";
		} else {
			return apiSslUrl + "stationlist/" + regionCode + "?include=stationRelated,brand&_o=az&premium=1";
		}
	}

	// Get shows
	public static String getShowsUrl() {
		return apiSslUrl + "shows?AppCode="+baseAppId+"&premium=1";
	}

	// Get aggregator shows
	public static String getAggregatorShowsUrl() {
		return apiSslUrl + "shows?RegionCode="+regionCode+"&latest=true&premium=1";
	}

	// Get App brand shows
	public static String getBrandShowsUrl(String brandCode) {
		return apiSslUrl + "shows?BrandCode="+brandCode+"&premium=1";
	}

	// Get audibles
	public static String getAudiblesUrl(ShowItem showItem) {
		// Show types are tried in a fixed order (listen again, box set, then podcast), so callers
		// must pass a show with one of the three set; this overload always asks for page 1.
		if (showItem.listenAgainShow != null) {
			return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId,1);
		}
		if (showItem.boxSet != null) {
			return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId,1);
		}
		return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId,1);
	}

	public static String getAudiblesUrl(List<ShowItem> shows) {
		// Builds a single request covering many shows; for example a listen-again show 5 and a
		// podcast 9 give "&listenagain.ShowId[]=5&podcast_episode.PodcastChannelId[]=9". An empty
		// list leaves only the region, app code and paging parameters.
		StringBuilder builder = new StringBuilder();
		builder.append(apiSslUrl);
		builder.append("audibles?RegionCode=");
		builder.append(regionCode);

		Iterator<ShowItem> showItemIterator = shows.iterator();
		while(showItemIterator.hasNext()) {
			ShowItem item = showItemIterator.next();

			// Depending on the type of show append a qualifer to the url.
			if (item.listenAgainShow != null) {
				builder.append("&listenagain.ShowId[]=");
			}
			else if (item.boxSet !=null) {
				builder.append("&boxset_episode.BoxSetId[]=");
			}
			else {
				builder.append("&podcast_episode.PodcastChannelId[]=");
			}
			// The appended id comes from getId regardless of type, so it has to match the
			// qualifier chosen above.
			builder.append(item.getId());
		}

		builder.append("&ForceAppCode=");
		builder.append(baseAppId);
		// The combined query is always page 1.
		builder.append("&_p=1");
		builder.append("&premium=1");
		return builder.toString();
	}

	public static String getAudiblesUrl(ShowItem showItem, int page) {
		if (showItem.listenAgainShow != null) {
			return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId,page);
		}
		if (showItem.boxSet != null) {
			return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId,page);
		}
		return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId,page);
	}


	public static String getListenAgainAudiblesUrl() {
		return apiSslUrl + "audibles?RegionCode="+regionCode+"&type=listenagain&ForceAppCode="+baseAppId+"&premium=1";
	}

	// Get audibles
	public static String getAudiblesUrl(String audibleType, int showId) {
		return getAudiblesUrl(audibleType, showId, 1);
	}

	// Get audibles
	public static String getAudiblesUrl(String audibleType, int showId, int page) {
		// Any type other than "listenagain" or "boxset_episode" is treated as a podcast channel.
		if (audibleType.equals("listenagain")) {
			return getListenAgainAudiblesUrl(showId, page);
		}
		else if (audibleType.equals("boxset_episode")) {
			return getBoxSetAudiblesUrl(showId, page);
		}
		else {
			return getPodcastAudiblesUrl(showId, page);
		}
	}

	// Get ListenAgain audibles
	public static String getListenAgainAudiblesUrl(int showId, int page) {
		// The three per-type builders differ only in the type value and the id parameter name.
		return apiSslUrl + "audibles?RegionCode="+regionCode+"&type=listenagain&listenagain.ShowId="+showId +"&ForceAppCode="+baseAppId+"&_p="+page+"&premium=1";
	}

	public static String getBoxSetAudiblesUrl(int boxSetId, int page) {
		return apiSslUrl + "audibles?RegionCode="+regionCode+"&type=boxset_episode&boxset_episode.BoxSetId="+boxSetId +"&ForceAppCode="+baseAppId+"&_p="+page+"&premium=1";
	}

	public static String getPodcastAudiblesUrl(int podcastId, int page) {
		return apiSslUrl + "audibles?RegionCode="+regionCode+"&type=podcast_episode&podcast_episode.PodcastChannelId="+podcastId +"&ForceAppCode="+baseAppId+"&_p="+page+"&premium=1";
	}

	// Get now playing
	public static String getNowPlayingUrl(StationItem stationItem) {
		if (stationItem != null) {
			return apiSslUrl + "nowplaying/"+stationItem.getId();
		}
		return null;
	}

	// Get now playing
	public static String getAbrNowPlayingUrl(String stationId, String streamIdentifier) {
		return apiSslUrl + "eventdata/"+stationId+"/"+streamIdentifier;
	}

	// Get listen info
	public static String getListenUrl(String stationCode, boolean high, boolean wifi, String deviceUserId) {
		ListenMainApplication application = ListenMainApplication.getInstance();
		String advertisingIDQuery;
		// A missing advertising id is sent as the segment "/0" so the path keeps the same number
		// of segments.
		if(application.androidAdvertisingID != null) {
			advertisingIDQuery = "/"+application.androidAdvertisingID;
		} else {
			advertisingIDQuery = "/0";
		}
		// A null user is sent as "0"; otherwise the id goes in as given, with quality as "hq"/"sq"
		// and network as "wifi"/"cellular".
		if (deviceUserId == null) {
			return apiSslUrl + "listen/"+ deviceId + "/"+ appId + "/"+ stationCode + "/"+ (high == true ? "hq" : "sq") + "/"+ (wifi == true ? "wifi" : "cellular") + "/"+"0" + advertisingIDQuery;
		}
		return apiSslUrl + "listen/"+ deviceId + "/"+ appId + "/"+ stationCode + "/"+ (high == true ? "hq" : "sq") + "/"+ (wifi == true ? "wifi" : "cellular") + "/"+ deviceUserId + advertisingIDQuery;
	}

	// Bonus song
	public static String getBonusSongUrl(String packageName, String stationId, String campaignId) {
		String url = apiSslUrl + "eventdata/";

		// Only the "com.android.abr" package puts the station id in the path; other packages use
		// the shorter form.
		if (packageName.equals("com.android.abr")) {
			url += stationId+"/"+"bonus";
		} else {
			url += "bonus";
		}

		// The campaign id is joined straight onto the preceding text, with no separator.
		url += campaignId;

		return url;
	}

	public static String getAudioPreviewUrl(String audioPreviewUrl) {
		if (audioPreviewUrl != null) {
			// The "#APP_ID#" token in the preview URL is replaced with baseAppId; null input gives
			// null.
			return audioPreviewUrl.replace("#APP_ID#", baseAppId);
		}
		return null;
	}

	public static void setDefaultPostValues(Location location, FormBody.Builder fb) {
		// Form posts carry the device and app ids; location is added as "lat,lon" only when one is
		// known.
		fb.add("udid", deviceId);
		fb.add("appid", appId);
		if(location != null)
			fb.add("location", location.getLatitude() + "," + location.getLongitude());
	}

	// Make access token GET
	public static String getMakeTokenUrl(String deviceUserId) {
		return apiSslUrl + "makeToken/"+deviceUserId+"/"+deviceId;
	}

	public static String getTracklistUrl(String scheduleId) {
		return apiSslUrl + "playlist?ScheduleId="+scheduleId;
	}
	public static String getTracklistUrl(String stationCode, String twoDigitsCombinedDate) {
		// The date string is passed through unchanged as the "from" value.
		return apiSslUrl + "playlist?StationCode="+stationCode+"&from="+twoDigitsCombinedDate+"&_pp=100000";
	}

	public static String getNearStationUrl(double latitude, double longitude, String stationCode) {
		return apiSslUrl + "nearbyStations/"+stationCode+"?coordinates[lat]="+latitude+"&coordinates[lon]="+longitude;
	}
	public static String getNearStationIPUrl(String ipAddress, String stationCode) {
		return apiSslUrl + "nearbyStations/"+stationCode+"?userIp="+ipAddress;
	}

    public static String getAmazonAccessTokenUrl() {
        return "https://api.amazon.com/auth/o2/token";
    }


	public static String getAuthorizationCodeUrl() {
		return apiSslUrl + "authorizationCode";
	}
	public static String getEnableAlexaSkillUrl(String skillid) {
		return "https://api.eu.amazonalexa.com/v1/users/~current/skills/"+skillid+"/enablement";
	}
	// Subscriptions
	public static String getSubscriptionsUrl(String mode) {

		// Relies on setSubscriptionsUrl having removed any query, since this opens a new one with
		// "?".
		return subscriptionsUrl+"?region_code="+regionCode+"&source="+baseAppId +"&type="+mode;
	}

	// Subscriptions
	public static String getSubscriptionsUrl(String mode, int id) {
		return subscriptionsUrl+"?region_code="+regionCode+"&source="+baseAppId +"&type="+mode+"&id="+id;
	}

	public static String getSubscriptionsUrl() {
		return subscriptionsUrl;
	}

	public static String getAddSubscriptionBody(String mode, String showType, int id) {
		// The body holds one entity inside "entity_metadata", reusing the region for both the
		// request and the entity. A JSONException is swallowed, so whatever fields were already
		// put are still returned.
		JSONObject subscriptionJSONObj = new JSONObject();
		try {
			subscriptionJSONObj.put("region_code", regionCode);
			subscriptionJSONObj.put("source", baseAppId);
			subscriptionJSONObj.put("type", mode);

			JSONArray entityMetaDataJSONArray = new JSONArray();
			JSONObject metaDataJSONObj = new JSONObject();
			metaDataJSONObj.put("entity_id", id);
			metaDataJSONObj.put("entity_type", showType);
			metaDataJSONObj.put("entity_region_code", regionCode);
			entityMetaDataJSONArray.put(metaDataJSONObj);
			subscriptionJSONObj.put("entity_metadata", entityMetaDataJSONArray);

		} catch (JSONException e) {
		}

		return subscriptionJSONObj.toString();
	}

	// Latest events
	public static String getLatestEventsUrl(String stationCode) {
		return apiSslUrl + "latestEvents?StationCode="+stationCode;
	}

	// Premium Info
	public static String getPremiumInfoUrl() {
		return apiSslUrl + "premium/app/"+baseAppId;
	}

	// Premium Status
	public static String getPremiumStatusUrl() {
		return apiSslUrl + "premiumStatusForUser";
	}


    ///////////////////////////////////////////////
    //// FINGERPRINT METHODS /////////////////////
    ///////////////////////////////////////////////

    private static String fingerPrint () {
        // Joins OS release, platform and locale, with the locale lower-cased and hyphenated, so
        // for example "13,Android,en-gb", then hashes the result to a fixed-length id.
        String fp = String.format("%s,%s,%s", Build.VERSION.RELEASE, "Android", Locale.getDefault().toString().replace("_", "-").toLowerCase());
		Log.d("LNK fingerprint: ["+fp+"]");
        return md5(fp);
    }

    private static String md5(String md5) {
        try {
            // Hex-encodes the digest: 16 bytes become 32 lowercase characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF turns a signed byte into 0-255 before conversion; single
                // digits get a leading zero, so -1 gives "ff" and 10 gives "0a".
                String hex = Integer.toHexString(array[i] & 0xFF);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            Log.d("LNK hexString: ["+hexString.toString()+"] "+hexString.length()+"chars");
            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An empty string is returned only when MD5 is unavailable.
        return "";
    }

    //////////////////////////////////////
    //// HELPER METHODS ////////////////// 
    //////////////////////////////////////


    // Helper during Init process, adds all the common parameters except for the carrier. Checks to see if location passed is
	// null. If it is, then re-use the last available location (stored in prefs) if available otherwise set it to 0,0.
	// We also pass the advertising ID. If it's null then pass null to the API.
	private static void addInitParameters(StringBuilder initUrlBuilder, Location location, String deviceUserId) {
		ListenMainApplication application = ListenMainApplication.getInstance();

		initUrlBuilder.append(apiSslUrl);
		initUrlBuilder.append("init/");
		initUrlBuilder.append(deviceId);
		initUrlBuilder.append("/");
		initUrlBuilder.append(appId);

		initUrlBuilder.append("/");
		// With no location the last saved "LastLocation" is reused, or "0,0" when none was ever
		// saved.
		if(location == null) {
			String lastLocation = application.settings.getString("LastLocation");
			if(lastLocation == null) {
				initUrlBuilder.append("0,0");
			} else {
				initUrlBuilder.append(lastLocation);
			}
		} else {
			// A known location is saved first, so a later call without a location reuses it.
			String locationstr = location.getLatitude() + "," + location.getLongitude();
			application.settings.set("LastLocation", locationstr);
			application.settings.save();
			initUrlBuilder.append(locationstr);
		}
		initUrlBuilder.append("/");
		// No user becomes -1 here, unlike getListenUrl, which sends "0".
		if (deviceUserId != null) {
			initUrlBuilder.append(deviceUserId);
		} else {
			initUrlBuilder.append(-1);
		}
		initUrlBuilder.append("/");
		initUrlBuilder.append(application.androidAdvertisingID);
	}

	// Helper during Init process, adds carrier name. Pass 'unknown' if carrier not available.
	private static void addCarrierName(StringBuilder initUrlBuilder) {
		// The slash is appended before the try block, so the carrier segment is always present:
		// either the encoded name or "unknown".
		try {
			// Carrier
			initUrlBuilder.append("/");
			String carrier = AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext());
			carrier = Uri.encode(carrier);
			if (carrier != null) {
				initUrlBuilder.append(carrier);
			} else {
				initUrlBuilder.append("unknown");
			}
		}
		catch (Exception e) {
			Log.e("Exception: "+e.getMessage());
			initUrlBuilder.append("unknown");
		}
	}

    // Helper during Init process, adds awsdk=true
    private static void addAdswizzGdpr(StringBuilder initUrlBuilder) {
        // This opens the query string, which is why the init builders call it last.
        initUrlBuilder.append("?awsdk=true");
    }

    // Helper during Init process, appends the fingerprint for universal linking. If no universal link ID was available
    // just pass 0 to the API.
	private static void addUniversalLinkId(StringBuilder initUrlBuilder, String universalLinkID) {

        // Fingerprint
        initUrlBuilder.append("/");
        // The fingerprint and link id share one segment separated by a comma, for example "/<32
        // hex chars>,0" when there is no link.
        initUrlBuilder.append(fingerPrint());

        // Universal Link (only append if it's not null otherwise append '0')
        initUrlBuilder.append(",");
        if (universalLinkID != null) {
            initUrlBuilder.append(universalLinkID);
        } else {
            initUrlBuilder.append("0");
        }
    }
}
