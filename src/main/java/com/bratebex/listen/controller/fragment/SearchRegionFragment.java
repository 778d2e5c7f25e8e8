/*
 * Lets the user pick the regional variant of a station by entering a UK postcode. The station
 * comes from the fragment arguments and must be resolved before onViewCreated, which reads its
 * colour. When the search key is pressed, the postcode is checked against a pattern and geocoded
 * on a background thread. The first coordinates are posted back to the UI thread to start a
 * near-station feed, and the feed notifies this fragment as an Observer with station ids that
 * become location maps for the list. Tapping a result saves it as the station's location, switches
 * playback to it and closes the activity.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.PostcodeSearchFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchRegionFragment extends ListenFragment implements Observer {
	
	
	private ListenMainApplication listenApp;
	private StationItem station;
	private RegionStationsAdapter regionalStationsAdapter;
    /**
     * Shared with the adapter: update() clears and refills this same list before handing it back
     * to the adapter.
     */
    private ArrayList<Map<String,String>> locations = new ArrayList<>();
	private Geocoder geocoder;
	private LinearLayout root;
	private RecyclerView recItems;
	private EditText edtPostcode;
	private ImageView imgClear;
	private TextView txtInvalidPostcode;
	
	private String stationBrandCode = null;
	/**
	 * One feed object per fragment, reused for every search; startPostcodeSearchFeed stops it
	 * before pointing it at a new URL.
	 */
	private PostcodeSearchFeed postcodeSearchFeed = new PostcodeSearchFeed();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        geocoder = new Geocoder(getContext(), Locale.getDefault());
        listenApp = ListenMainApplication.getInstance();
        // Registered here and removed in onDestroyView, which pairs the observer with the view's
        // lifetime.
        postcodeSearchFeed.addObserver(this);

        Bundle args = getArguments();
        if (args != null) {
            // The arguments must carry a stationId that resolves to a station, because
            // onViewCreated reads that station's colour.
            String stationId = args.getString("stationId");
            station = listenApp.initFeed.getStation(stationId);
        }

        return inflater.inflate(R.layout.fragment_search_region, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		root = (LinearLayout) view.findViewById(R.id.root);
		recItems = (RecyclerView) view.findViewById(R.id.recSearchItems);

		regionalStationsAdapter = new RegionStationsAdapter(locations);
		regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
		// Result buttons use a darker shade of the station's colour; station.getColor() must
		// return a string that Color.parseColor accepts.
		regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));
		LinearLayoutManager descLayoutManager = new LinearLayoutManager(getContext());
		descLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		recItems.setHasFixedSize(true);
		recItems.setLayoutManager(descLayoutManager);
		recItems.setAdapter(regionalStationsAdapter);

		edtPostcode = (EditText) view.findViewById(R.id.edtPostcode);
        edtPostcode.setOnEditorActionListener(actionListener);
		edtPostcode.addTextChangedListener(searchPostcodeWatcher);

        edtPostcode.setHint(listenApp.getLanguageString("enter_postcode"));
		
		imgClear = (ImageView) view.findViewById(R.id.imgClear);
		imgClear.setOnClickListener(onClearSearch);

		txtInvalidPostcode = (TextView) view.findViewById(R.id.txtInvalidPostcode);
		txtInvalidPostcode.setText(listenApp.getLanguageString("invalid_postcode"));
	}
	
	private TextWatcher searchPostcodeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear icon is shown only while the field has text and is removed from layout
			// once it is empty.
			if(imgClear != null) {
				if(s.length() > 0) {
					imgClear.setVisibility(View.VISIBLE);
				} else {
					imgClear.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// UK postcode format
				String pattern = "([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9][A-Za-z]?))))\\s?[0-9][A-Za-z]{2})";

				// Accepts either the GIR 0AA form or an outward code, an optional space and a
				// digit followed by two letters; for example "SW1A 1AA" matches as S, W (in A-H or
				// J-Y), 1, A, space, 1, AA. Because find() is used, text that merely contains a
				// valid postcode also passes.
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(edtPostcode.getText().toString());

				// On a mismatch the list is made INVISIBLE, so it keeps its space, and the error
				// text is shown.
				if (!m.find()) {
					txtInvalidPostcode.setVisibility(View.VISIBLE);
					recItems.setVisibility(View.INVISIBLE);
				} else {
					txtInvalidPostcode.setVisibility(View.INVISIBLE);
					recItems.setVisibility(View.VISIBLE);
					final String postcode = edtPostcode.getText().toString();
					// getFromLocationName blocks during the lookup, so it runs on a new thread. Up
					// to 10 results are requested but only the first is used, and an empty result
					// or an IOException leaves the list as it was.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								List<Address> addressList = geocoder.getFromLocationName(postcode, 10);
								if (!addressList.isEmpty()) {
									final Address address = addressList.get(0);
									// Posting through edtPostcode moves the feed start back onto
									// the UI thread.
									edtPostcode.post(new Runnable() {
										@Override
										public void run() {
											startPostcodeSearchFeed(address.getLatitude(), address.getLongitude());
										}
									});
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

				// Returning true consumes the search action; any other action returns false and
				// gets the default handling.
				return true;
			} else {
				return false;
			}
		}
	};

	public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each result button carries its location's station id as its view tag; a null tag
			// skips the station change but still closes the activity.
			String stationId = (String) v.getTag();
			if(stationId != null) {
                // The choice is stored under the station's root id and saved, the station is
                // switched, and streaming is stopped before changeStation runs.
                listenApp.locationSettings.set(station.getRootAttribute("id"), stationId);
                listenApp.locationSettings.save();
                station.setCurrentStation(stationId);
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
			}

			// The root is hidden first, and finish is followed by overridePendingTransition(0, 0),
			// so the activity closes with no exit animation.
			getActivity().findViewById(R.id.root).setVisibility(View.GONE);
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
		}
	};
	
	public View.OnClickListener onClearSearch = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Gives the adapter an empty list, clears the text and any error, and makes the list
			// visible again.
			regionalStationsAdapter.setLocation(new ArrayList<Map<String,String>>());
			edtPostcode.setText("");
			txtInvalidPostcode.setVisibility(View.INVISIBLE);
			recItems.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void update(Observable o, final Object arg) {
		// The feed can notify after the fragment has left its activity; in that case there is no
		// activity to post to, and the result is dropped.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(o instanceof PostcodeSearchFeed){
					// Feed results arrive as a list of near station ids. Ids the station has no
					// location for are skipped, so the list can hold fewer entries than the ids or
					// none at all.
					List<String> nearStations = (List<String>) arg;
					locations.clear();

					for(String nearStationId : nearStations) {
						Map<String, String> nearStation = station.getLocation(nearStationId);
						if (nearStation != null) {
                            locations.add(nearStation);
                        }
					}

                    regionalStationsAdapter.setLocation(locations);
                    regionalStationsAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Stops any running request and unregisters before the view is destroyed.
		postcodeSearchFeed.stopFeed();
		postcodeSearchFeed.deleteObserver(this);
		super.onDestroyView();
	}

	/**
	 * Runs on the UI thread after geocoding. It stops the previous request, sets an update
	 * interval of -1 and at most 3 load errors, then starts loading the near-station URL built
	 * from these coordinates and the station id.
	 */
	public void startPostcodeSearchFeed(double lat, double lon) {
		postcodeSearchFeed.stopFeed();
		postcodeSearchFeed.setUpdateInterval(-1);
		postcodeSearchFeed.setMaxLoadErrors(3);
		String url = APIManager.getNearStationUrl(lat, lon, station.getId());
		postcodeSearchFeed.setUrl(url);
		postcodeSearchFeed.startFeed();
	}
}
