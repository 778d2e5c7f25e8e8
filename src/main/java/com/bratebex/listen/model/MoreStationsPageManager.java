/*
 * Rebuilds the rows of a station-browsing page from a loaded station list. The rows are an
 * optional section of stations related to the app's own stations, then a section with every radio
 * station the app may show. Callers run updateItems with the feed and then read getItems, which
 * returns the same list object each time.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class MoreStationsPageManager {
	private ArrayList<PageItem> items = new ArrayList<>();
	private ListenMainApplication app = ListenMainApplication.getInstance();

	public ArrayList<PageItem> getItems() { return items; }

	public void updateItems(final StationListFeed allStationsFeed) {
		Log.d("MOR updateItems()");

		items.clear();
		ArrayList<StationListItem> stations = allStationsFeed.getStations();

		// An empty station list leaves the page empty, and aggregator apps skip the related
		// section.
		if (stations.size() > 0) {
			if (!app.isAggregator()) {
				// Add station related content
				items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_something_else_header")));

				Log.d("MOR app.appId: " + app.appId);
				for(StationListItem brandStation : app.getAppStations()) {
					Log.d("MOR brandStation: " + brandStation.stationCode);

					// Each related code is looked up again in the full feed, so the row holds the
					// feed's own entry.
					for(StationListItem station : allStationsFeed.getStationListItem(brandStation.stationCode).stationRelated) {
						if (station.stationType.equals("radio")) {
							Log.d("MOR station.stationCode: " + station.stationCode);
							StationListItem stationListItem = allStationsFeed.getStationListItem(station.stationCode);

							if (!stationListItem.isPremium() || app.isAppPremium()) {
								PageItem pageItem = new PageItem(PageItemType.STATION, stationListItem);

								// The contains check relies on PageItem.equals, so a station
								// related to two brand stations is added once.
								if (!items.contains(pageItem)) {
									Log.d("MOR add: " + stationListItem.stationCode);
									items.add(pageItem);
								}
							}
						}
					}
				}

				// If no related station qualified, only the header was added, so the whole section
				// is dropped.
				if (items.size() == 1) items.clear(); // If we only have title item - clear it
			}

			// Add all other stations
			items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_all_stations_header")));

			// This section is not checked against the related section, so a station can appear in
			// both.
			for (StationListItem station : stations) {
				if (station.stationType.equals("radio") && (!station.isPremium() || app.isAppPremium())) {
					items.add(new PageItem(PageItemType.STATION, station));
				}
			}
		}
	}
}
