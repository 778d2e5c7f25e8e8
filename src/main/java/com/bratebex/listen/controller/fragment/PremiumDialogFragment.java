/*
 * Base for a bottom-sheet premium prompt. setGenericInfo fills the header, up to five benefit
 * rows, the footer, the button labels and the terms/privacy links from the premium info feed.
 * setCarousel adds an optional looping carousel of stations or shows, and shows the blurred art
 * and text of the item that snaps to the centre. The subscribe button buys the premium package if
 * the user is logged in; otherwise it opens LoginActivity for a result, and onActivityResult then
 * dismisses, continues the purchase, or reports a cancel. A completed purchase or restore starts
 * the premium status feed with this fragment as Observer, and update() refreshes the stream and
 * dismisses. Subclasses must assign app and rootView before any of this runs.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.BrowserActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.PremiumCarouselAdapter;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.CenterZoomLayoutManager;
import com.bratebex.listen.view.ExpandedBottomSheetDialogFragment;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Abstract: a subclass inflates the view, assigns rootView and app, and calls setGenericInfo and
 * optionally setCarousel. Registering with RevenueCatManager is also left to the subclass, so the
 * RevenueCatListener callbacks below only arrive while a subclass keeps it registered.
 */
public abstract class PremiumDialogFragment extends ExpandedBottomSheetDialogFragment implements RevenueCatManager.RevenueCatListener, Observer {
	private static final String TAG = PremiumDialogFragment.class.getSimpleName();

	/**
	 * Null until a subclass constructor sets it; almost every method here dereferences it without
	 * a check.
	 */
	protected ListenMainApplication app = null;
	protected View rootView;
	/**
	 * Kept so LinkClick can tell the terms link from the privacy link by comparing URLs.
	 */
	protected String termsUrl = null;
	protected String privacyUrl = null;

	protected RecyclerView recItems;
	protected ImageView imgNowPlaying;
	protected TextView txtNowPlayingStation;
	protected TextView txtNowPlayingTrack;
	protected TextView txtNowPlayingArtist;
	protected PremiumCarouselAdapter adapter;
	protected SnapHelper snapHelper;
	protected CenterZoomLayoutManager layoutManager;
	/**
	 * The real item list; carousel adapter positions are mapped back into it with a modulo of its
	 * size.
	 */
	protected List<Object> carouselItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);

		// Sent once per creation, paired with the "closed" event sent from onDestroyView.
		AnalyticsManager.getInstance().sendEvent("premium_prompt", "view", null, 1L);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		AnalyticsManager.getInstance().sendEvent("premium_prompt", "closed", null, 1L);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult()");

		// LOGIN_ACTIVITY_ID must match the request code passed to startActivityForResult by both the subscribe
		// and the restore listeners.
		if (requestCode == ListenActivity.LOGIN_ACTIVITY_ID) {
			Log.d(TAG, "requestCode == MainActivity.LOGIN_ACTIVITY_ID");
			Log.d(TAG, "isUserPremium(): " + app.isUserPremium());

			// Premium after login means the account already had a subscription, so it is treated
			// as a restore; logged in but not premium continues the purchase; still logged out
			// means the user backed out of login.
			if (app.isUserPremium()) {
				Toast.makeText(getContext(), app.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
				dismiss();
			} else if (app.isUserLoggedIn())
				subscribe();
			else
				Toast.makeText(getContext(), app.getLanguageString("rc_purchase_cancelled"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Buys the package RevenueCatManager reports as premium; the outcome comes back through
	 * onPurchase or onPurchaseError, not through a return value.
	 */
	private void subscribe() {
		RevenueCatManager rcm = RevenueCatManager.getInstance();

		rcm.makePurchase(getActivity(), rcm.getPremiumPackage());
	}

	private View.OnClickListener onSubscribeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The label is computed at click time, so it follows the status as it stands then, not
			// as it was when the dialog opened.
			AnalyticsManager.getInstance().sendEvent("premium_prompt", "button", (isTrialAvailable() ? "Trial" : "Payment"), 1L);

			if (app.isUserLoggedIn())
				subscribe();
			else {
				// Both flags go to LoginActivity; the purchase is resumed later in
				// onActivityResult under the same request code.
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.putExtra("fromSettings", true);
				i.putExtra("showPremiumFlow", true);

				startActivityForResult(i, ListenActivity.LOGIN_ACTIVITY_ID);
			}
		}
	};

	private View.OnClickListener onRestoreButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Restore is done by logging in. The result goes through the same LOGIN_ACTIVITY_ID branch, where a
			// premium account counts as restored.
			Intent i = new Intent(getActivity(), LoginActivity.class);
			i.putExtra("fromSettings", true);
			i.putExtra("showPremiumFlow", true);

			startActivityForResult(i, ListenActivity.LOGIN_ACTIVITY_ID);
		}
	};

	private View.OnClickListener onDismissButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * The restore prompt is only offered to logged-out users, since restoring here means logging
	 * in. The rest fills URLs into an HTML template and swaps each URLSpan for a LinkClick, so
	 * links open in BrowserActivity instead of the default URL handler.
	 */
	private void displayLinks(int color) {
		TextView txtRestore = rootView.findViewById(R.id.txtPremiumRestore);
		if (!app.isUserLoggedIn()) {
			txtRestore.setVisibility(View.VISIBLE);
			txtRestore.setText(app.getLanguageString("premium_dialog_already_subscribed"));
			txtRestore.setOnClickListener(onRestoreButtonListener);
		} else {
			txtRestore.setVisibility(View.GONE);
		}

		// Attempt to make terms & privacy clickable links
		TextView txt = rootView.findViewById(R.id.txtPremiumTermsInfo);
		String formattedString = app.getLanguageString("premium_dialog_terms_info");

		// If either URL getter throws, or returns null so that replace throws a
		// NullPointerException, the exception is swallowed and any placeholders not yet replaced
		// stay in the text.
		try {
			termsUrl = app.getTermsUrl();
			formattedString = formattedString.replace("#TERMS_URL#", termsUrl);

			privacyUrl = app.getPrivacyUrl();
			formattedString = formattedString.replace("#PRIVACY_URL#", privacyUrl);
		} catch (Exception e) {

		}

		txt.setText(Html.fromHtml(formattedString));
		txt.setTextColor(color);
		// ClickableSpan.onClick only fires when the TextView has LinkMovementMethod set.
		txt.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = txt.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) txt.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// clearSpans drops every span from the copy, including formatting such as bold from
			// the HTML, and then only the link ranges are restored. For example, '<a
			// href="X">Terms</a>' ends up as a LinkClick("X") over the word "Terms".
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan span : urls) {
				LinkClick myClickable = new LinkClick(span.getURL());
				int spanStart = sp.getSpanStart(span);
				int spanEnd = sp.getSpanEnd(span);
				int spanFlag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
				style.setSpan(myClickable, spanStart, spanEnd, spanFlag);
			}
			txt.setText(style);
		}
	}

	//Make link clickable
	private class LinkClick extends ClickableSpan {
		private String mUrl;

		LinkClick(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			Intent i = new Intent(getActivity(), BrowserActivity.class);
			i.putExtra("url", mUrl);
			i.putExtra("showControls", false);

			if (mUrl.equals(termsUrl))
				i.putExtra("title", app.getLanguageString("settings_account_terms"));
			else
				i.putExtra("title", app.getLanguageString("settings_account_privacy"));

			i.putExtra("appTint", true);
			startActivity(i);
		}
	}

	// //////////////////////////////
	// Observer
	// //////////////////////////////

	@Override
	public void update(Observable observable, Object arg) {
		Log.d(TAG, "update()");

		// Only the premium status feed is handled. The observer is removed first, so later
		// notifications from the same feed don't repeat the stream restart and dismiss.
		if (observable == app.initFeed.premiumStatusFeed) {
			Log.d(TAG, "observable == app.initFeed.premiumStatusFeed");

			app.initFeed.premiumStatusFeed.deleteObserver(this);

			Log.d(TAG, "premiumStatusItem: " + app.initFeed.premiumStatusFeed.getPremiumStatusItem().toString());

			// Observable notifies on the caller's thread, so the stream and dialog work is posted
			// to run on the view's UI thread.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Dismiss the dialog");

					try {
						Log.d(TAG, "isUserPremium: " + app.isUserPremium());

						// A playing premium station is stopped and restarted, presumably so the
						// new status takes effect; otherwise the current station's stream is
						// initialised. Any exception is only logged, so dismiss below always runs.
						if (app.isPlaying() && StationManager.getInstance().isPremium()) {
							app.stopStreaming();
							app.startStreaming();
						} else {
							StationManager.getInstance().initStream(app.currentStation.getId());
						}
					} catch (Exception e) {
						Log.d(TAG, "Exception: " + e.getMessage());
						e.printStackTrace();
					}

					dismiss();
				}
			});
		}
	}

	// //////////////////////////////
	// RevenueCatListener
	// //////////////////////////////

	@Override
	public void onInitComplete(boolean isBillingSupported, boolean isSubscriptionsUpdateSupported) {

	}

	@Override
	public void onLogin(PurchaserInfo purchaserInfo) {

	}

	@Override
	public void onOfferings(Offerings offerings) {

	}

	@Override
	public void onSubscriptions(List<SkuDetails> skuList) {

	}

	@Override
	public void onSubscriptionsError(PurchasesError error) {
		// Offerings and subscription errors are only shown; the dialog stays open.
		Toast.makeText(getContext(), RevenueCatManager.getInstance().getErrorText(error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onOfferingsError(PurchasesError error) {
		Toast.makeText(getContext(), RevenueCatManager.getInstance().getErrorText(error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo) {
		// The dialog isn't dismissed here; it closes only once the refreshed premium status
		// reaches update().
		Toast.makeText(getContext(), app.getLanguageString("rc_purchase_completed"), Toast.LENGTH_LONG).show();

		app.initFeed.startPremiumStatusFeed(this);
	}

	@Override
	public void onPurchaseError(PurchasesError error, boolean userCancelled) {
		// A user cancel gets its own message; otherwise the error code name fills #ERROR_CODE#, or
		// "???" when no error object is given.
		if (userCancelled)
			Toast.makeText(getContext(), app.getLanguageString("rc_purchase_cancelled"), Toast.LENGTH_LONG).show();
		else {
			String text = app.getLanguageString("rc_purchase_error");
			if (error != null)
				text = text.replace("#ERROR_CODE#", error.getCode().name());
			else
				text = text.replace("#ERROR_CODE#", "???");
			Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRestore(PurchaserInfo purchaserInfo) {
		// Decides by RevenueCatManager's own subscription flag, not by the purchaserInfo argument.
		if (RevenueCatManager.getInstance().isSubscribed()) {
			Toast.makeText(getContext(), app.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
			app.initFeed.startPremiumStatusFeed(this);
		} else {
			String text = app.getLanguageString("rc_restore_error");
			text = text.replace("#ERROR_CODE#", "NO_VALID_SUBSCRIPTION");
			Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRestoreError(PurchasesError error) {
		String text = app.getLanguageString("rc_restore_error");
		// error is dereferenced without a null check here, so callers must pass a non-null error.
		text = text.replace("#ERROR_CODE#", error.getCode().name());
		Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * When the info feed has no item, all texts keep their layout defaults and no links are set
	 * up, but the button listeners and the gold card colour below are still applied. textColor is
	 * used only for the terms text.
	 */
	protected void setGenericInfo(int textColor) {
		PremiumInfoItem info = app.premiumInfoFeed.getPremiumInfoItem();

		if (info != null) {
			TextView txtHeader = rootView.findViewById(R.id.txtPremiumHeader);
			txtHeader.setText(Html.fromHtml(info.premiumHeaderGeneric));
			// Copies whatever content description rootView has at the moment of this call.
			txtHeader.setContentDescription(rootView.getContentDescription());

			// A null or empty benefit hides its whole row layout, not just the text; the same rule
			// holds for rows 2 to 5.
			if (info.premiumBenefit1 != null && !info.premiumBenefit1.isEmpty()) {
				TextView txt = rootView.findViewById(R.id.txtPremiumBenefit1);
				txt.setText(Html.fromHtml(info.premiumBenefit1));
			} else {
				rootView.findViewById(R.id.lytPremiumBenefit1).setVisibility(View.GONE);
			}

			if (info.premiumBenefit2 != null && !info.premiumBenefit2.isEmpty()) {
				TextView txt = rootView.findViewById(R.id.txtPremiumBenefit2);
				txt.setText(Html.fromHtml(info.premiumBenefit2));
			} else {
				rootView.findViewById(R.id.lytPremiumBenefit2).setVisibility(View.GONE);
			}

			if (info.premiumBenefit3 != null && !info.premiumBenefit3.isEmpty()) {
				TextView txt = rootView.findViewById(R.id.txtPremiumBenefit3);
				txt.setText(Html.fromHtml(info.premiumBenefit3));
			} else {
				rootView.findViewById(R.id.lytPremiumBenefit3).setVisibility(View.GONE);
			}

			if (info.premiumBenefit4 != null && !info.premiumBenefit4.isEmpty()) {
				TextView txt = rootView.findViewById(R.id.txtPremiumBenefit4);
				txt.setText(Html.fromHtml(info.premiumBenefit4));
			} else {
				rootView.findViewById(R.id.lytPremiumBenefit4).setVisibility(View.GONE);
			}

			if (info.premiumBenefit5 != null && !info.premiumBenefit5.isEmpty()) {
				TextView txt = rootView.findViewById(R.id.txtPremiumBenefit5);
				txt.setText(Html.fromHtml(info.premiumBenefit5));
			} else {
				rootView.findViewById(R.id.lytPremiumBenefit5).setVisibility(View.GONE);
			}

			TextView txtFooter = rootView.findViewById(R.id.txtPremiumFooter);
			txtFooter.setText(Html.fromHtml(info.premiumFooter));

			TextView txtTitle = rootView.findViewById(R.id.txtButtonTitle);
			// The trial label is used when isTrialAvailable is true. The button layout's content
			// description repeats the chosen label plus the button suffix, so screen readers read
			// the same text.
			if (isTrialAvailable()) {
				txtTitle.setText(info.premiumButtonTrial);
				rootView.findViewById(R.id.lytButton).setContentDescription(info.premiumButtonTrial + " " + app.getLanguageString("access_suffix_button"));
			} else {
				txtTitle.setText(info.premiumButtonActivate);
				rootView.findViewById(R.id.lytButton).setContentDescription(info.premiumButtonActivate + " " + app.getLanguageString("access_suffix_button"));
			}

			txtTitle.setTextColor(getResources().getColor(R.color.white));

			Button btnDismiss = rootView.findViewById(R.id.btnDismiss);
			btnDismiss.setText(info.premiumButtonDismiss);

			// Add clickable terms & privacy links
			displayLinks(textColor);
		}

		rootView.findViewById(R.id.lytButton).setOnClickListener(onSubscribeButtonListener);

		CardView btnSubscribe = rootView.findViewById(R.id.btnSubscribe);
		btnSubscribe.setCardBackgroundColor(getResources().getColor(R.color.premium_gold));

		rootView.findViewById(R.id.btnDismiss).setOnClickListener(onDismissButtonListener);
	}

	/**
	 * True when no status is known, or when the state is exactly "inactive" with no payment source
	 * and no expiry. For example, "inactive" with expiresAt set gives false, and a null state also
	 * gives false.
	 */
	private boolean isTrialAvailable() {
		PremiumStatusItem status = app.initFeed.getUserPremiumStatus();

		return (status == null) || (((status.state != null && status.state.equals("inactive")) &&
				status.paymentSource == null) && status.expiresAt == null);
	}

	/**
	 * An initialPosition of -1 means the first item. An empty list makes items.get below throw an
	 * IndexOutOfBoundsException.
	 */
	protected void setCarousel(List<Object> items, int initialPosition) {
		carouselItems = items;
		if (initialPosition == -1)
			initialPosition = 0;

		recItems = rootView.findViewById(R.id.recItems);
		imgNowPlaying = rootView.findViewById(R.id.imgNowPlaying);
		txtNowPlayingStation = rootView.findViewById(R.id.txtNowPlayingStation);
		txtNowPlayingTrack = rootView.findViewById(R.id.txtNowPlayingTrack);
		txtNowPlayingArtist = rootView.findViewById(R.id.txtNowPlayingArtist);

		adapter = new PremiumCarouselAdapter();
		layoutManager = new CenterZoomLayoutManager(app);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		recItems.setHasFixedSize(false);
		recItems.setLayoutManager(layoutManager);
		recItems.setAdapter(adapter);
		recItems.addOnScrollListener(scrollListener);

		snapHelper = new LinearSnapHelper();
		snapHelper.attachToRecyclerView(recItems);

		adapter.submitList(items);

		// Starts far from position 0 so the list can be scrolled both ways, with positions read
		// back modulo the list size. For example, 4 items and initialPosition 2 give position 401,
		// and 401 % 4 = 1.
		layoutManager.scrollToPosition(items.size() * 100 + initialPosition - 1);

		// After 100 ms a 2px scroll lets the snap helper centre an item; when scrolling goes idle,
		// checkSnapPositionChanged updates the info.
		recItems.postDelayed(new Runnable() {
			@Override
			public void run() {
				recItems.smoothScrollBy(2, 0);
			}
		}, 100L);

		// The info is filled from the list at once rather than waiting for the first snap.
		Object carouselItem = items.get(initialPosition);
		Log.d(TAG, "selectedIdx: " + initialPosition);
		Log.d(TAG, "carouselItem: " + carouselItem.toString());

		if (carouselItem instanceof StationListItem)
			displayStationInfo((StationListItem) carouselItem);
		else if (carouselItem instanceof ShowItem)
			displayShowInfo((ShowItem) carouselItem);
	}

	protected void hideCarousel() {
		rootView.findViewById(R.id.lytPremiumCarousel).setVisibility(View.GONE);
	}

	/**
	 * Acts only when scrolling stops, so the info changes once per settled item and not on every
	 * frame.
	 */
	RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);

			if (newState == RecyclerView.SCROLL_STATE_IDLE)
				checkSnapPositionChanged();
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}
	};

	private void checkSnapPositionChanged() {
		// The snap view is the child the LinearSnapHelper treats as centred. For example, adapter
		// position 402 with 4 items maps to list index 2.
		View centerView = snapHelper.findSnapView(layoutManager);

		if (centerView != null) {
			int position = layoutManager.getPosition(centerView) % carouselItems.size();

			Object carouselItem = carouselItems.get(position);
			if (carouselItem != null) {
				if (carouselItem instanceof StationListItem)
					displayStationInfo((StationListItem) carouselItem);
				else if (carouselItem instanceof ShowItem)
					displayShowInfo((ShowItem) carouselItem);
			}
		}
	}

	private void displayStationInfo(StationListItem station) {
		// Centre-crops and then blurs (radius 25, sampling 3) the art, with a cross-fade from the
		// previous image.
		MultiTransformation multi = new MultiTransformation(
				new CenterCrop(),
				new BlurTransformation(25, 3));

		GlideApp
				.with(app)
				.load(station.stationNowPlaying.nowPlayingImage)
				.centerCrop()
				.transition(DrawableTransitionOptions.withCrossFade())
				.apply(RequestOptions.bitmapTransform(multi))
				.into(imgNowPlaying);

		txtNowPlayingStation.setVisibility(View.VISIBLE);

		txtNowPlayingStation.setText(station.stationName);
		txtNowPlayingTrack.setText(station.stationNowPlaying.nowPlayingTrack);
		txtNowPlayingArtist.setText(station.stationNowPlaying.nowPlayingArtist);
	}

	private void displayShowInfo(ShowItem show) {
		MultiTransformation multi = new MultiTransformation(
				new CenterCrop(),
				new BlurTransformation(25, 3));

		GlideApp
				.with(app)
				.load(show.getHighlightedImageUrl())
				.centerCrop()
				.transition(DrawableTransitionOptions.withCrossFade())
				.apply(RequestOptions.bitmapTransform(multi))
				.into(imgNowPlaying);

		// Shows have no station line, so it is hidden; the artist line is reused for the episode
		// count.
		txtNowPlayingStation.setVisibility(View.GONE);

		txtNowPlayingTrack.setText(show.title);

		StringBuilder sb = new StringBuilder();
		sb.append(show.numAudibles + " ");
		// Exactly 1 uses the singular word; any other count, including 0, uses the plural. For
		// example, 3 gives "3 " followed by the plural string.
		sb.append(app.getLanguageString(show.numAudibles == 1 ? "episode_singular" : "episodes_plural"));

		txtNowPlayingArtist.setText(sb.toString());
	}

	/**
	 * Appends the trial or the subscribe button label after a space, chosen by the same
	 * isTrialAvailable test as the button text.
	 */
	public String getAccessibilityText(String accText) {
		StringBuilder sb = new StringBuilder();
		sb.append(accText);

		if (isTrialAvailable()) {
			sb.append(" ");
			sb.append(app.getLanguageString("access_premium_trial_button"));
		} else {
			sb.append(" ");
			sb.append(app.getLanguageString("access_premium_subscribe_button"));
		}

		return sb.toString();
	}
}
