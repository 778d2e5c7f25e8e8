/*
 * Shows the premium upsell dialog for stations, built the same way as the shows version. It uses
 * the shared premium layout, a carousel of the premium stations from the stations feed opened at
 * the chosen station, and a header from the premium info feed. A skip flag switches the header to
 * the skips text instead of the stations text; only the two-argument constructor or factory sets
 * it. RevenueCat listener registration happens in onCreateView and removal in onDestroyView, so
 * the two stay paired for each view.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationListItem;

import java.util.ArrayList;
import java.util.List;

public class PremiumStationsDialogFragment extends PremiumDialogFragment {

	private static final String TAG = PremiumStationsDialogFragment.class.getSimpleName();
	private StationListItem selectedStation;
	/**
	 * False by default, so the one-argument constructor and factory always lead to the stations
	 * header.
	 */
	private boolean skip = false;

	public PremiumStationsDialogFragment(StationListItem selectedStation) {
		app = ListenMainApplication.getInstance();
		this.selectedStation = selectedStation;
	}

	/**
	 * Same as the one-argument constructor, but also sets which header text is shown.
	 */
	public PremiumStationsDialogFragment(StationListItem selectedStation, boolean skip) {
		app = ListenMainApplication.getInstance();
		this.selectedStation = selectedStation;
		this.skip = skip;
	}

	public static PremiumStationsDialogFragment newInstance(StationListItem selectedStation) {
		PremiumStationsDialogFragment f = new PremiumStationsDialogFragment(selectedStation);
		return f;
	}

	public static PremiumStationsDialogFragment newInstance(StationListItem selectedStation, boolean skip) {
		PremiumStationsDialogFragment f = new PremiumStationsDialogFragment(selectedStation, skip);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_premium, container, false);
		setGenericInfo(getResources().getColor(R.color.black));

		List<Object> carouselItems = getCarouselItems();
		// The carousel is always set here, with no empty-list branch, starting at the index
		// indexOf gives for the selected station.
		setCarousel(carouselItems, carouselItems.indexOf(selectedStation));

		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtPremiumDialogHeader);
		PremiumInfoItem premiumInfoItem = app.premiumInfoFeed.getPremiumInfoItem();
		// Example: newInstance(station, true) shows premiumHeaderSkips, while newInstance(station)
		// shows premiumHeaderStations.
		txtTitle.setText(skip ? premiumInfoItem.premiumHeaderSkips : premiumInfoItem.premiumHeaderStations);

	    RevenueCatManager.getInstance().addEventListener(this);

		rootView.setContentDescription(getAccessibilityText(app.getLanguageString("access_premium_stations_info")));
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
	 * Copies the premium stations into a List of Object so they can be passed to setCarousel.
	 */
	private List<Object> getCarouselItems() {
		List<StationListItem> premiumStations = app.appStationsFeed.getPremiumStations();
		List<Object> carouselItems = new ArrayList<Object>(premiumStations);
		return carouselItems;
	}
}
