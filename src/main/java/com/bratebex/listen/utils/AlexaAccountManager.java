/*
 * Links the user's account to an Alexa skill and checks whether that skill is enabled, through a
 * shared singleton that holds client and skill settings read once from the global config feed.
 * Linking starts with getAlexaAppToAppIntent, which opens a consent page in the Alexa app or a
 * browser. The redirect back is stored with setLink, and linkAppToApp then extracts the code and,
 * on a background thread, fetches an authorization code, swaps the code for tokens, stores the
 * refresh token and enables the skill. init repeats the token and skill call using the stored
 * refresh token. Progress and outcome reach an optional listener, and STATUS becomes SKILL_ENABLED
 * when a skill call reports ENABLED.
 */
package com.bratebex.listen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AmazonAccessTokenItem;
import com.bratebex.listen.model.AuthCodeItem;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaAccountManager {

	private static ListenMainApplication app;
	public static final int SKILL_ENABLED = 0;
	public static final int SKILL_DISABLED = 1;
	/**
	 * Starts as SKILL_DISABLED in getInstance and is only ever set to SKILL_ENABLED, when a skill
	 * call answers with status ENABLED; nothing here sets it back.
	 */
	public int STATUS;
	/**
	 * Compared with the Alexa app's versionCode on Android P and later; an installed app must be
	 * strictly above this value to get the in-app consent link.
	 */
	private int REQUIRED_MINIMUM_VERSION_CODE = 866607211;
	private String clientId;
	private String clientSecret;
	private String skillId;
	private String redirectUri;
	private String stage;

	/**
	 * Redirect Uri waiting to be consumed by linkAppToApp, which clears it once it has handled it.
	 */
	private Uri link;
	private OnAlexaAppToAppListener listener;

	// singleton instance
	private static AlexaAccountManager instance;

	/**
	 * Method to get singleton instance of this class
	 * @return AlexaAccountManager instance
	 */
	public static AlexaAccountManager getInstance() {
		// The first call reads all five settings for the base app id from the application's global
		// config feed, so that feed must be loaded before first use; later calls return the same
		// object without rereading.
		if(instance == null){
			instance = new AlexaAccountManager();

			app = ListenMainApplication.getInstance();
			instance.STATUS = SKILL_DISABLED;
			instance.clientId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),"clientId");
			instance.clientSecret = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),"clientSecret");
			instance.skillId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),"skillId");
			instance.redirectUri = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),"redirectUri");
			instance.stage = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),"stage");
		}
		return instance;
	}

	protected AlexaAccountManager() {
	}

	/**
	 * init() should be called after obtaining the LWA authToken
	 * Uses the refresh token and the LWA authToken to get access and authToken and check the skill for the user
	 */
	public void init() {
		// Returns silently unless a refresh token was stored by a previous link and a user
		// authorization token is present; the listener hears nothing in either case.
		if(!app.settings.contains("alexa_refresh_token")) return;
		// user is not signed in to LWA, do not perform any actions
		if(ListenMainApplication.getInstance().getAuthorizationToken() == null) return;
		if (listener != null) {
			listener.onAlexaLinkLoading();
		}
		// The calls below use execute(), which blocks the calling thread, so init has to run off
		// the main thread.
		OkHttpClient client = new OkHttpClient();
		Gson gson = new Gson();

		// set refreshToken param
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("grant_type", "refresh_token");
			jsonBody.put("refresh_token",app.settings.getString("alexa_refresh_token"));
			jsonBody.put("client_id",clientId);
			jsonBody.put("client_secret",clientSecret);
			RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
			Request request = new Request.Builder()
					.addHeader("Content-Type", "application/json")
					.url(APIManager.getAmazonAccessTokenUrl())
					.post(requestBody)
					.build();

			AmazonAccessTokenItem amazonAccessTokenItem;
			try (Response response = client.newCall(request).execute()) {
				// A failed refresh returns without any listener callback and leaves the stored
				// refresh token unchanged.
				if (!response.isSuccessful()) return;
				amazonAccessTokenItem = gson.fromJson(new BufferedReader(new InputStreamReader(response.body().byteStream())),AmazonAccessTokenItem.class);
			}
			// The refresh token from the response replaces the stored one before the skill check,
			// so the next init uses the new one.
			app.settings.set("alexa_refresh_token",amazonAccessTokenItem.refresh_token);
			app.settings.save();

			OkHttpClient authClient = new OkHttpClient();
			Gson authGson = new Gson();

			RequestBody formBody = new FormBody.Builder()
					.add("scope","user:read")
					.add("client_id","amazon-alexa-rsk")
					.add("redirect_uri",redirectUri)
					.build();

			String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
			Request authCodeRequest = new Request.Builder()
					.url(APIManager.getAuthorizationCodeUrl())
					.addHeader("Authorization", authToken)
					.addHeader("Content-Type", "application/x-www-form-urlencoded")
					.post(formBody)
					.build();

			AuthCodeItem authCodeItem;
			// This second request asks for an authorization code with the user's authorization
			// token; that code and the new access token are then passed to checkAlexaSkill.
			try (Response authResponse = authClient.newCall(authCodeRequest).execute()) {
				authCodeItem = authGson.fromJson(new BufferedReader(new InputStreamReader(authResponse.body().byteStream())), AuthCodeItem.class);
			}
			checkAlexaSkill(authCodeItem.oAuth2AuthorizationCode, amazonAccessTokenItem.access_token);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to set listener on AlexaAccountManager
	 * @param listener reference instance of OnAlexaAppToAppListener to be set
	 */
	public void setListener(OnAlexaAppToAppListener listener){
		this.listener=listener;
	}

	/**
	 * Method to set link received on re-entering app after Alexa App to App Authentication is complete
	 * @param link Uri captured on re-entering the app
	 */
	public void setLink(Uri link) {
		this.link = link;
	}

	/**
	 * Method to get link received on re-entering app after Alexa App to App Authentication is complete
	 * @return link Uri captured on re-entering the app
	 */
	public Uri getLink(){
		return link;
	}

	/**
	 * Method that contains the logic to determine if Alexa App to App is supported or not
	 * @param context Context for current activity used to check versionCode of Alexa App
	 * @return Intent object to open Alexa Authentication Screen with the link included
	 */
	public Intent getAlexaAppToAppIntent(Context context) {
		// A fresh state value goes into whichever URL is chosen; linkAppToApp later validates the
		// state returned in the redirect with StateHelpUtils.
		String state = StateHelpUtils.generateState();
		// When the Alexa app is installed and new enough, its consent page link is used; otherwise
		// the web authorization link is used, both with the same client id, redirect URI and
		// state.
		if (doesAlexaAppSupportAppToApp(context)) {
			return getAppToAppIntent(String.format("https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=skill-account-linking-consent&client_id=%s&scope=alexa::skills:account_linking&skill_stage=%s&response_type=code&redirect_uri=%s&state=%s", clientId, stage, redirectUri,state));
		} else {
			return getAppToAppIntent(String.format("https://www.amazon.com/ap/oa?client_id=%s&scope=alexa::skills:account_linking&response_type=code&redirect_uri=%s&state=%s", clientId, redirectUri, state));
		}
	}

	/**
	 * Method that obtains Alexa Authorization Code with AlexaAppTo.. link captured
	 * and then obtains Access Token
	 * calls enableAlexaSkill with access token and authorization token
	 * OnAlexaAppToAppListener callbacks are initiated to to notify any events that occur during the above flow
	 */
	public void linkAppToApp() {
		// Nothing happens when no redirect was stored or the redirect carries an error parameter;
		// in the error case the link stays set.
		if (link == null || link.toString().contains("?error=")) return;
		if (listener != null)
			listener.onAlexaLinkLoading();

		// Everything after the first "&state=" is treated as the state; a missing or invalid state
		// reports failure to the listener and drops the link.
		String[] stateParts = link.toString().split("&state=");
		if (stateParts.length < 2 || !StateHelpUtils.validateState(stateParts[1])){
			if (listener != null)
				listener.onAlexaLinkFailure(new RuntimeException("Link state is not valid"));
			link = null;
			return;
		}

		// For a link redirectUri?code=abc&scope=alexa%3A%3Askills%3Aaccount_linking&state=xyz, the
		// part before "&state=" is stripped of the redirect prefix and the scope, leaving the code
		// abc.
		final String code = link.toString().split("&state=")[0].replace(redirectUri + "?code=", "").replace("&scope=alexa%3A%3Askills%3Aaccount_linking", "");
		Log.d("ALEXA","code received");
		// The network calls run on a new thread, so every listener callback after
		// onAlexaLinkLoading arrives off the calling thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					getOAuth2AuthorizationCode(code);
				} catch (Exception e) {
					if (listener != null)
						listener.onAlexaLinkFailure(e);
				}
			}
		}).start();

		// The link is cleared right after the thread starts, so a repeated call does not relink
		// with the same code.
		link = null;
	}

	/**
	 * Asks the authorization code URL for a code using the user's authorization token, then hands
	 * it together with the redirect code to getAmazonAccessToken; IO failures reach the listener.
	 */
	private void getOAuth2AuthorizationCode(String code) {
		OkHttpClient client = new OkHttpClient();
		Gson gson = new Gson();

		RequestBody formBody = new FormBody.Builder()
				.add("scope","user:read")
				.add("client_id","amazon-alexa-rsk")
				.add("redirect_uri",redirectUri)
				.build();

		String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
		Request request = new Request.Builder()
				.url(APIManager.getAuthorizationCodeUrl())
				.addHeader("Authorization", authToken)
				.addHeader("Content-Type", "application/x-www-form-urlencoded")
				.post(formBody)
				.build();

		try {
			AuthCodeItem authCodeItem;
			try (Response response = client.newCall(request).execute()) {
				authCodeItem = gson.fromJson(new BufferedReader(new InputStreamReader(response.body().byteStream())), AuthCodeItem.class);
			}
			getAmazonAccessToken(authCodeItem.oAuth2AuthorizationCode, code);
		} catch (IOException e) {
			if (listener != null)
				listener.onAlexaLinkFailure(e);
			e.printStackTrace();
		}
	}

	/**
	 * Exchanges the redirect code for tokens, stores the new refresh token for later init calls,
	 * then enables the skill with the access token and the code from getOAuth2AuthorizationCode.
	 */
	private void getAmazonAccessToken(String oAuth2AuthorizationCode, String code){
		OkHttpClient client = new OkHttpClient();
		Gson gson = new Gson();

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("grant_type", "authorization_code");
			jsonBody.put("code",code);
			jsonBody.put("client_id",clientId);
			jsonBody.put("client_secret",clientSecret);
			jsonBody.put("redirect_uri",redirectUri);
		} catch (JSONException e) {
			if (listener != null)
				listener.onAlexaLinkFailure(e);
			e.printStackTrace();
			return;
		}

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
		Request request = new Request.Builder()
				.addHeader("Content-Type", "application/json")
				.url(APIManager.getAmazonAccessTokenUrl())
				.post(requestBody)
				.build();
		try {
			AmazonAccessTokenItem amazonAccessTokenItem;
			try (Response response = client.newCall(request).execute()) {
				amazonAccessTokenItem = gson.fromJson(new BufferedReader(new InputStreamReader(response.body().byteStream())),AmazonAccessTokenItem.class);
			}
			app.settings.set("alexa_refresh_token",amazonAccessTokenItem.refresh_token);
			app.settings.save();
			enableAlexaSkill(oAuth2AuthorizationCode,amazonAccessTokenItem.access_token);
		} catch (IOException e) {
			if (listener != null)
				listener.onAlexaLinkFailure(e);
			e.printStackTrace();
		}
	}

	/**
	 * Posts an account link request for the configured stage and skill; status ENABLED sets STATUS
	 * and reports success, while any other status or an exception reports failure.
	 */
	private void enableAlexaSkill(String oAuth2AuthorizationCode, String accessToken) {
		if (accessToken == null || oAuth2AuthorizationCode == null) {
			if (listener != null)
				listener.onAlexaLinkFailure(new RuntimeException("authCode or access token null"));
			return;
		}
		OkHttpClient client = new OkHttpClient();

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("stage", stage);
			JSONObject alJsonBody = new JSONObject();
			alJsonBody.put("redirectUri", redirectUri);
			alJsonBody.put("authCode", oAuth2AuthorizationCode);
			alJsonBody.put("type", "AUTH_CODE");
			jsonBody.put("accountLinkRequest",alJsonBody);
		} catch (JSONException e) {
			if (listener != null)
				listener.onAlexaLinkFailure(e);
			e.printStackTrace();
			return;
		}

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
		Request request = new Request.Builder()
				.url(APIManager.getEnableAlexaSkillUrl(skillId))
				.addHeader("Authorization","Bearer " + accessToken)
				.post(requestBody)
				.build();

		try {
			Response enableSkillResponse = client.newCall(request).execute();
			JSONObject jsonResponse = new JSONObject(enableSkillResponse.body().string());
			if(jsonResponse.getString("status").equals("ENABLED")){
				STATUS = SKILL_ENABLED;
				if (listener != null)
					listener.onAlexaLinkSuccess();
			} else {
				if (listener != null)
					listener.onAlexaLinkFailure(new RuntimeException("Alexa Linking Failed"));
			}
		} catch (Exception e) {
			if (listener != null)
				listener.onAlexaLinkFailure(e);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same request as enableAlexaSkill on behalf of init, but stays silent on anything
	 * other than an ENABLED status, so failures reach only the log.
	 */
	private void checkAlexaSkill(String oAuth2AuthorizationCode, String accessToken) {
		if (accessToken == null || oAuth2AuthorizationCode == null) {
			return;
		}
		OkHttpClient client = new OkHttpClient();

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("stage", stage);
			JSONObject alJsonBody = new JSONObject();
			alJsonBody.put("redirectUri", redirectUri);
			alJsonBody.put("authCode", oAuth2AuthorizationCode);
			alJsonBody.put("type", "AUTH_CODE");
			jsonBody.put("accountLinkRequest",alJsonBody);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
		Request request = new Request.Builder()
				.url(APIManager.getEnableAlexaSkillUrl(skillId))
				.addHeader("Authorization","Bearer " + accessToken)
				.post(requestBody)
				.build();

		try {
			Response enableSkillResponse = client.newCall(request).execute();
			JSONObject jsonResponse = new JSONObject(enableSkillResponse.body().string());
			if(jsonResponse.getString("status").equals("ENABLED")){
				STATUS = SKILL_ENABLED;
				if (listener != null)
					listener.onAlexaLinkSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Intent getAppToAppIntent(String appToAppLink) {
		Intent appLaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appToAppLink));
		return appLaunchIntent;
	}

	/**
	 * Returns false when the Alexa app package is not installed.
	 */
	private Boolean doesAlexaAppSupportAppToApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo("com.amazon.dee.app", 0);
			// On Android P and later the versionCode must exceed the minimum; on earlier versions
			// an installed app is enough.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return packageInfo.versionCode > REQUIRED_MINIMUM_VERSION_CODE;
			} else {
				return packageInfo != null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
