/*
 * Shows an overlay menu for the on-demand item held in listenApp.currentOnDemand. onCreate fills
 * the logo, title, info and localized button labels, using the show looked up in showsFeed by the
 * item's typeId and show type. It stores the item and the show in fields that the subscribe and
 * share handlers read later. Subscription toggling goes through the SubscriptionsManager singleton
 * and rewrites the same label and icon that onCreate set, so both places must stay in step. The
 * close, car mode, sleep timer and share handlers each hide the root view, finish and suppress the
 * transition animation before any follow-up activity starts.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class OnDemandMoreActivity extends ListenOverlayActivity {

	private AudibleOnDemandItem audibleOnDemandItem;
	private ShowItem show;

	/* Activity state */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_od_more);
		// Without an initialised framework the layout shows but nothing is filled in, and the item
		// and show fields stay null: subscribe and share then do nothing.
		if (app == null || !app.frameworkInitialised) return;

		// accessibility
		setTitle(listenApp.getLanguageString("access_more_on_demand_page"));

		// portrait only!
		try {
			// The call is wrapped so that a failure to lock the orientation does not abort the
			// rest of onCreate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
		}

		// The cast requires currentOnDemand to be an AudibleOnDemandItem; any other type throws
		// ClassCastException here.
		audibleOnDemandItem = (AudibleOnDemandItem) listenApp.currentOnDemand;
		show = listenApp.showsFeed.getShowItem(audibleOnDemandItem.typeId, audibleOnDemandItem.getShowType());

		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		try {
			// The image is loaded asynchronously, cropped to a circle and cross-faded in; any
			// exception while building the request leaves the logo empty instead of failing
			// onCreate.
			GlideApp.with(thisActivity).load(show.getHighlightedImageUrl()).transform(new GlideCircleTransformation()).transition(DrawableTransitionOptions.withCrossFade()).into(imgLogo);
		} catch (Exception e) {
			imgLogo.setImageBitmap(null);
		}

		((TextView) findViewById(R.id.txtTitle)).setText(show.title);
		((TextView) findViewById(R.id.txtInfo)).setText(audibleOnDemandItem.getInfo());

		TextView txtSubscription = (TextView) findViewById(R.id.txtSubscription);
		ImageView imgSubscription = (ImageView) findViewById(R.id.imgSubscription);
		// The label and icon reflect the state held by SubscriptionsManager: subscribed gives
		// more_subscribed with added_list, otherwise more_subscribe with add_list. The content
		// description uses the two-key form with access_suffix_button.
		if (SubscriptionsManager.getInstance().hasSubscription(show)) {
			txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
			txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribed", "access_suffix_button"));
			imgSubscription.setImageResource(R.drawable.added_list);
		} else {
			txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
			txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribe", "access_suffix_button"));
			imgSubscription.setImageResource(R.drawable.add_list);
		}

		TextView txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtCarMode.setText(listenApp.getLanguageString("more_car_mode"));
		txtCarMode.setContentDescription(listenApp.getLanguageString("more_car_mode", "access_suffix_button"));

		TextView txtSleepTimer = (TextView) findViewById(R.id.txtSleepTimer);
		txtSleepTimer.setText(listenApp.getLanguageString("more_sleep_timer"));
		txtSleepTimer.setContentDescription(listenApp.getLanguageString("more_sleep_timer", "access_suffix_button"));

		TextView txtShare = (TextView) findViewById(R.id.txtShare);
		txtShare.setText(listenApp.getLanguageString("more_share"));
		txtShare.setContentDescription(listenApp.getLanguageString("more_share", "access_suffix_button"));

		((ImageView) findViewById(R.id.btnClose)).setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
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
	public void onDestroy() {
		Log.d("onDestroy()");

		super.onDestroy();
	}

	/* Back */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the overlay the same way as the close button, and the key event is still
		// passed on to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			// Hiding root before finish removes the overlay content at once, and the zero
			// transitions stop any exit animation from playing.
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Control Handlers */

	public void onCloseButtonListener(View v) {
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Only logged-in users can toggle; others are sent to LoginActivity with request code LOGIN_ACTIVITY_ID and
	 * the state is left unchanged.
	 */
	public void onSubscriptionButtonListener(View v) {
		// show is null only when onCreate returned early.
		if (show == null) return;
		if (listenApp.isUserLoggedIn()) {
			TextView txtSubscription = (TextView) findViewById(R.id.txtSubscription);
			ImageView imgSubscription = (ImageView) findViewById(R.id.imgSubscription);
			// The current state is re-read from SubscriptionsManager, not from the label, and the
			// opposite action is applied. For example, a subscribed show is removed and its label
			// switches to more_subscribe with the add_list icon.
			if (SubscriptionsManager.getInstance().hasSubscription(show)) {
				SubscriptionsManager.getInstance().removeSubscription(show);
				txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
				txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribe", "access_suffix_button"));
				imgSubscription.setImageResource(R.drawable.add_list);
			} else {
				SubscriptionsManager.getInstance().addSubscription(show);
				txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
				txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribed", "access_suffix_button"));
				imgSubscription.setImageResource(R.drawable.added_list);
			}
		} else {
			// fromSettings is set to true here, and the result comes back under LOGIN_ACTIVITY_ID.
			Intent intent = new Intent(thisActivity, LoginActivity.class);
			intent.putExtra("fromSettings", true);
			startActivityForResult(intent, LOGIN_ACTIVITY_ID);
		}
	}

	public void onCarModeButtonListener(View v) {
		// Analytics events from this menu use the "drawer" category with a zero value.
		AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);

		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		// CarModeActivity is started after this overlay has already finished, so the overlay is
		// not left behind it.
		startActivity(new Intent(thisActivity, CarModeActivity.class));
	}

	public void onSleepTimerButtonListener(View v) {
		AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);

		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		startActivity(new Intent(OnDemandMoreActivity.this, SleepActivity.class));
	}

	public void onShareButtonListener(View v) {
		if (audibleOnDemandItem == null) return;

		String app_name_string = getString(R.string.app_name);
		String shareSubject = listenApp.getLanguageString("share_subject");
		// The subscription template's #APP# placeholder is replaced by the app_name resource.
		shareSubject = shareSubject.replace("#APP#", app_name_string);
		String shareMessage = null;
		AnalyticsManager.getInstance().sendEvent("drawer", "share", audibleOnDemandItem.id, 0);

		// type must be non-null. podcast_episode fills #TITLE#, boxset_episode also fills
		// #BOX_SET#, and any other type uses the listen-again template, with #HANDLE# only when
		// handle is set. String.replace throws on a null replacement, so each getter used must
		// return non-null.
		if(audibleOnDemandItem.type.equals("podcast_episode")){
			shareMessage = listenApp.getLanguageString("share_podcast_episode");
			shareMessage = shareMessage.replace("#TITLE#", audibleOnDemandItem.getTitle());
		}
		else if(audibleOnDemandItem.type.equals("boxset_episode")) {
			shareMessage = listenApp.getLanguageString("share_box_set_episode");
			shareMessage = shareMessage.replace("#TITLE#", audibleOnDemandItem.getTitle());
			shareMessage = shareMessage.replace("#BOX_SET#", audibleOnDemandItem.getShow());
		}
		else {
			if(audibleOnDemandItem.handle != null) {
				shareMessage = listenApp.getLanguageString("share_listen_again_show");
				shareMessage = shareMessage.replace("#HANDLE#", audibleOnDemandItem.getHandle());
			}
			else {
				shareMessage = listenApp.getLanguageString("share_listen_again_show_no_handle");
			}
		}

		// #SHOW# takes the item's own show string when present and otherwise the title of the show
		// looked up in onCreate, falling back to an empty string.
		if (audibleOnDemandItem.show != null) {
			Log.d("SHA show1: " + (audibleOnDemandItem.show != null ? audibleOnDemandItem.show : ""));
			shareMessage = shareMessage.replace("#SHOW#", audibleOnDemandItem.show != null ? audibleOnDemandItem.show : "");
		} else {
			Log.d("SHA show2: " + (show.title != null ? show.title : ""));
			shareMessage = shareMessage.replace("#SHOW#", show.title != null ? show.title : "");
		}
		shareMessage = shareMessage.replace("#SHUTTLE_LINK#", audibleOnDemandItem.getSmartLink());



		// The same smart link fills #SHUTTLE_LINK# in the message and is passed separately as the
		// share URL.
		final String url = audibleOnDemandItem.getSmartLink();
		listenApp.share(shareSubject, shareMessage, url);

		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void tint() {
		super.tint();
	}

	/**
	 * Left empty, so the overlay does not react to now-playing changes.
	 */
	@Override
	public void updateNowPlaying() {

	}
}
