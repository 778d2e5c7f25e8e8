/*
 * Shows an overlay menu of actions for the station named by the "stationId" intent extra:
 * playlist, studio message, schedule, car mode, sleep timer and share. onCreate looks the station
 * up in the all-stations feed, then in the app stations feed, and finishes if neither has it.
 * Otherwise it fills labels from listenApp language strings, replacing "#STATION#" with the
 * station name, and hides the rows whose data the station lacks. The action handlers log an
 * analytics event, start a browser, mail, activity or share, then hide the root view and finish
 * with no transition animation.
 */
package com.bratebex.listen.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class StationMoreActivity
		extends ListenOverlayActivity {

	private StationListItem station;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_more);
		if (app == null || !app.frameworkInitialised)
			return;
		setTitle(listenApp.getLanguageString("access_more_station_page"));
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (final Exception e) {
		}

		final String stationId = getIntent().getStringExtra("stationId");

		// The app stations feed is only consulted when the all-stations feed has no item for this
		// id.
		station = listenApp.allStationsFeed.getStationListItem(stationId);
		if (station == null)
			station = listenApp.appStationsFeed.getStationListItem(stationId);

		// Finishing when no station is found is what lets the button handlers read station fields
		// without null checks.
		if (station != null) {

			final ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
			// Only exceptions thrown while building the Glide request are caught here. In that
			// case the logo is cleared.
			try {
				GlideApp.with(thisActivity).load(station.stationListenBarLogo)
						.transform(new GlideCircleTransformation())
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imgLogo);
			} catch (final Exception e) {
				imgLogo.setImageBitmap(null);
			}

			((TextView) findViewById(R.id.txtStation))
					.setText(station.getName());

			// The playlist row needs a URL beginning with "http", which includes "https" URLs. A
			// null or other value hides both the row and its divider.
			if (station.stationPlaylistUrl != null && station.stationPlaylistUrl.startsWith("http")) {
				final TextView txtPlaylist = ((TextView) findViewById(R.id.txtPlaylist));
				txtPlaylist.setText(listenApp.getLanguageString("more_playlist").replace("#STATION#",
						station.getName()));
				txtPlaylist.setContentDescription(listenApp.getLanguageString("more_playlist",
						"access_suffix_button").replace("#STATION#", station.getName()));
			} else {
				findViewById(R.id.lytPlaylist).setVisibility(View.GONE);
				findViewById(R.id.lytPlaylistDivider).setVisibility(View.GONE);
			}
			// The message row is hidden when the studio email is null or empty.
			if (station.stationStudioEmail != null && !station.stationStudioEmail.isEmpty()) {
				final TextView txtMessage = ((TextView) findViewById(R.id.txtMessage));
				txtMessage.setText(listenApp.getLanguageString("more_message").replace("#STATION#",
						station.getName()));
				txtMessage.setContentDescription(listenApp.getLanguageString("more_message",
						"access_suffix_button").replace("#STATION#", station.getName()));
			} else {
				findViewById(R.id.lytMessage).setVisibility(View.GONE);
				findViewById(R.id.lytMessageDivider).setVisibility(View.GONE);
			}
			// hasSchedule is an int flag. Only the value 1 shows the schedule row.
			if (station.hasSchedule == 1) {
				final TextView txtSchedule = ((TextView) findViewById(R.id.txtSchedule));
				txtSchedule.setText(listenApp.getLanguageString("more_schedule").replace("#STATION#",
						station.getName()));
				txtSchedule.setContentDescription(listenApp.getLanguageString("more_schedule",
						"access_suffix_button").replace("#STATION#", station.getName()));
			} else {
				findViewById(R.id.lytSchedule).setVisibility(View.GONE);
				findViewById(R.id.lytScheduleDivider).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.txtCarMode)).setText(listenApp
					.getLanguageString("more_car_mode"));
			final TextView txtSleepTimer = ((TextView) findViewById(R.id.txtSleepTimer));
			txtSleepTimer.setText(listenApp.getLanguageString("more_sleep_timer"));
			txtSleepTimer.setContentDescription(listenApp.getLanguageString("more_sleep_timer",
					"access_suffix_button"));
			final TextView txtShare = ((TextView) findViewById(R.id.txtShare));
			txtShare.setText(listenApp.getLanguageString("more_share"));
			txtShare.setContentDescription(
					listenApp.getLanguageString("more_share", "access_suffix_button"));

			((ImageView) findViewById(R.id.btnClose))
					.setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
		} else
			finish();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void tint() {
		super.tint();
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without animation, but the key is still passed on to the superclass rather
		// than consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so now-playing updates have no effect on this overlay.
	 */
	@Override
	public void updateNowPlaying() {
	}

	public void onCloseButtonListener(final View v) {
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	public void onPlaylistButtonListener(final View v) {
		AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);
		final Intent intent = new Intent(thisActivity, BrowserActivity.class);
		intent.putExtra("url", station.stationPlaylistUrl);
		intent.putExtra("showControls", false);
		intent.putExtra("title", station.getName() + " "
				+ listenApp.getLanguageString("settings_playlist_title"));
		// The browser header takes the station brand colour, converted from its string form by
		// Color.parseColor.
		intent.putExtra("headerColor", Color.parseColor(station.stationBrandColour));
		startActivity(intent);
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	public void onMessageButtonListener(final View v) {
		AnalyticsManager.getInstance().sendEvent("station list", "message studio",
				station.stationCode, 0);
		// The "message/rfc822" type with ACTION_SEND offers apps that handle email. Subject and
		// body are blank, and a fixed address replaces a null studio email.
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		intent.setType("message/rfc822");
		final String studioEmail = station.stationStudioEmail;
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { studioEmail != null ? studioEmail
						: "studio@station.example" });
		try {
			startActivity(Intent.createChooser(intent, "Send Mail"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(thisActivity,
					listenApp.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT)
					.show();
		}
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	public void onScheduleButtonListener(final View v) {
		AnalyticsManager.getInstance().sendEvent("station list", "schedule", null, 0);
		final Intent intent = new Intent(thisActivity, BrowserActivity.class);
		intent.putExtra("url", station.stationScheduleURL);
		intent.putExtra("showControls", false);
		intent.putExtra("title", listenApp.getLanguageString("more_schedule").replace("#STATION#",
				station.getName()));
		intent.putExtra("headerColor", Color.parseColor(station.stationBrandColour));
		startActivity(intent);
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * This overlay finishes before CarModeActivity is started.
	 */
	public void onCarModeButtonListener(final View v) {
		AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		startActivity(new Intent(thisActivity, CarModeActivity.class));
	}

	public void onSleepTimerButtonListener(final View v) {
		AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		// The sleep timer screen is started after this overlay finishes.
		startActivity(new Intent(this, SleepActivity.class));
	}

	public void onShareButtonListener(final View v) {
		// "#APP#" in the subject becomes the app name from resources.
		final String subject = listenApp.getLanguageString("share_subject").replace(
				"#APP#", getString(R.string.app_name));
		AnalyticsManager.getInstance().sendEvent("drawer", "share", station.stationCode, 0);
		Log.d("SHA currentStation: " + station);
		String shareText;
		// "#SHOW#" is filled only when the station has a show. Otherwise the text without a show
		// is used.
		if (station.hasShow()) {
			shareText = listenApp.getLanguageString("share_station").replace("#SHOW#",
					station.getShow());
		} else {
			shareText = listenApp.getLanguageString("share_station_no_show");
		}
		final String homeTag = station.getStationTwitter();
		// Without a Twitter handle, the whole "@#HANDLE#" token, "@" included, becomes the station
		// name.
		if (homeTag != null)
			shareText = shareText.replace("#HANDLE#", homeTag);
		else
			shareText = shareText.replace("@#HANDLE#", station.getName());
		// The smart link is inserted into the text and also passed separately to listenApp.share.
		shareText = shareText.replace("#SHUTTLE_LINK#", station.getStationSmartLink());
		final String deeperLink = station.getStationSmartLink();
		listenApp.share(subject, shareText, deeperLink);
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

}
