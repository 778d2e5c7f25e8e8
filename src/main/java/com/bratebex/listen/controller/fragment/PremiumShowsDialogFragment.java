/*
 * Shows the premium upsell dialog for shows. It inflates the shared premium layout and fills a
 * carousel with the premium shows from the app's shows feed, opened at the show the caller passed
 * in. The header text comes from the premium info feed. The fragment adds itself as a RevenueCat
 * event listener when its view is built and removes itself when the view is destroyed, so each
 * created view adds one listener and takes it off again. The accessibility text is set on the root
 * view and copied onto a text view.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.ShowItem;

import java.util.ArrayList;
import java.util.List;

public class PremiumShowsDialogFragment extends PremiumDialogFragment {

	private static final String TAG = PremiumShowsDialogFragment.class.getSimpleName();
	/**
	 * Show the carousel opens on; its position in the premium list is looked up again each time
	 * the view is created.
	 */
	private ShowItem selectedShow;

	public PremiumShowsDialogFragment(ShowItem selectedShow) {
		this.app = ListenMainApplication.getInstance();
		this.selectedShow = selectedShow;
	}

	public static PremiumShowsDialogFragment newInstance(ShowItem selectedShow) {
		PremiumShowsDialogFragment f = new PremiumShowsDialogFragment(selectedShow);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_premium, container, false);
		setGenericInfo(getResources().getColor(R.color.black));

		List<Object> carouselItems = getCarouselItems();
		// The carousel is hidden only when the premium list is null or empty; otherwise it starts
		// at the index indexOf returns for the selected show.
		if(carouselItems != null && carouselItems.size() > 0 && carouselItems.size() > carouselItems.indexOf(selectedShow)){
			setCarousel(carouselItems, carouselItems.indexOf(selectedShow));
		}else{
			hideCarousel();
		}

		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtPremiumDialogHeader);
		txtTitle.setText(app.premiumInfoFeed.getPremiumInfoItem().premiumHeaderShows);

	    RevenueCatManager.getInstance().addEventListener(this);
		
		rootView.setContentDescription(getAccessibilityText(app.getLanguageString("access_premium_shows_info")));
		TextView txtAcc = (TextView) rootView.findViewById(R.id.txtAcc);
		txtAcc.setContentDescription(rootView.getContentDescription());
		txtAcc.setText(rootView.getContentDescription());
	    
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		RevenueCatManager.getInstance().removeEventListener(this);
	}

	/**
	 * Copies the premium shows into a new List of Object, the type passed to setCarousel, so the
	 * feed's own list is not the one handed over.
	 */
	private List<Object> getCarouselItems() {
		List<ShowItem> items = app.showsFeed.getPremiumShows();
		List<Object> carouselItems = new ArrayList<Object>(items);
		return carouselItems;
	}
}
