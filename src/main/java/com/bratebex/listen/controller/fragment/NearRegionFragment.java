/*
 * Shows the stations near the user for one station and lets the user pick one of them.
 * onCreateView looks up the StationItem from the "stationId" argument and subscribes to a
 * NearStationFeed owned by this fragment. If fine location is already granted, onViewCreated asks
 * for the last known location and starts the feed with latitude and longitude, falling back to a
 * URL built from the Wi-Fi IP address if that lookup fails. Otherwise it shows a grant-access
 * card, and onRequestPermissionsResult repeats the same lookup once access is granted. Feed
 * updates arrive in update, which refills the list, and a tap on an entry saves that choice,
 * switches station and closes the activity.
 */
package com.bratebex.listen.controller.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.NearStationFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NearRegionFragment extends ListenFragment implements Observer {

    private ListenMainApplication listenApp;

    private LinearLayout lytGrantLocation;

    private CardView crdRegionStation;

    private RecyclerView recItems;

    private RegionStationsAdapter regionalStationsAdapter;

    /**
     * Rows for the adapter, one location map per near station. update clears and refills this same
     * list in place, so the adapter and the fragment share it.
     */
    private ArrayList<Map<String, String>> locations = new ArrayList<>();

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Set only when arguments are present, yet onViewCreated reads its colour and both feed URLs
     * use its id, so a "stationId" argument is expected.
     */
    private StationItem station;
    /**
     * Not assigned in this class, so changeStation always receives null here.
     */
    private String stationBrandCode = null;

    private TextView txtInvalidPostcode;

    private TextView txtRegion;

    /**
     * One feed per fragment instance; both start methods reuse it and stop it before
     * reconfiguring.
     */
    private NearStationFeed nearStationFeed = new NearStationFeed();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listenApp = ListenMainApplication.getInstance();
        // Registered before any feed start, so the first result from either start method reaches
        // update.
        nearStationFeed.addObserver(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        Bundle bundle = getArguments();
        if(bundle != null) {
            String stationId = getArguments().getString("stationId");
            station = listenApp.initFeed.getStation(stationId);
        }

        return inflater.inflate(R.layout.fragment_near_region, container, false);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        recItems = view.findViewById(R.id.recNearItems);
        regionalStationsAdapter = new RegionStationsAdapter(locations);
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        // Entry buttons get a darker shade of the station colour; the grant-access card uses the
        // same shade.
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(linearLayoutManager);
        recItems.setAdapter(regionalStationsAdapter);
        lytGrantLocation = view.findViewById(R.id.lytGrantLocation);
        crdRegionStation = view.findViewById(R.id.crdRegionStation);
        txtInvalidPostcode = view.findViewById(R.id.txtInvalidPostcode);
        txtInvalidPostcode.setText(listenApp.getLanguageString("location_permission"));
        txtRegion = view.findViewById(R.id.txtRegion);
        txtRegion.setText(listenApp.getLanguageString("grant_access"));

        // A granted permission hides the grant prompt and shows the list straight away, even
        // before any results arrive.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lytGrantLocation.setVisibility(View.GONE);
            recItems.setVisibility(View.VISIBLE);

            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A null last location starts no feed and has no fallback, so the list
                            // stays empty.
                            if (location != null) {
                                // The fix is stored on the application object as well as used for
                                // this feed.
                                listenApp.currentLocation = location;
                                startNearStationFeed(location.getLatitude(), location.getLongitude());
                            }
                        }
                    })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The IP fallback runs only when the location task fails, not when it
                            // succeeds with null.
                            WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                            startNearStationFeedIp(ipAddress);
                        }
                    });
        } else {
            lytGrantLocation.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);
            // Without permission, the card is tinted and becomes the button that asks for it.
            crdRegionStation.setCardBackgroundColor(darkenColor(Color.parseColor(station.getColor())));
            crdRegionStation.setOnClickListener(onGrantAccessButtonListener);
        }
    }


    /**
     * Asks for fine location with request code 1, the code that onRequestPermissionsResult
     * matches.
     */
    public View.OnClickListener onGrantAccessButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
        }

    };


    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The clicked view's tag carries the near station id. A null tag skips saving and
            // switching, but the activity still closes.
            String nearStationId = (String)view.getTag();
            if(nearStationId != null) {
                // The choice is stored under the station's root "id" attribute and saved before
                // the station is switched, so it is kept even if the switch fails.
                listenApp.locationSettings.set(station.getRootAttribute("id"), nearStationId);
                listenApp.locationSettings.save();
                station.setCurrentStation(nearStationId);
                // Streaming is stopped before changeStation, so the old stream ends before the new
                // station is set.
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);

            }
            // The root view is hidden before finish and the exit animation is set to none, so the
            // screen closes without a visible transition.
            getActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }
    };


    /**
     * Stopping first means a new request replaces any feed that is still running. The interval and
     * error limit are then reset before the location URL is set and the feed started.
     */
    public void startNearStationFeed(double latitude, double longitude) {
        nearStationFeed.stopFeed();
        nearStationFeed.setUpdateInterval(-1);
        nearStationFeed.setMaxLoadErrors(3);
        nearStationFeed.setUrl(APIManager.getNearStationUrl(latitude, longitude, station.getId()));
        nearStationFeed.startFeed();
    }


    /**
     * Same setup as startNearStationFeed, but the URL is built from an IP address string instead
     * of coordinates.
     */
    public void startNearStationFeedIp(String ip) {
        nearStationFeed.stopFeed();
        nearStationFeed.setUpdateInterval(-1);
        nearStationFeed.setMaxLoadErrors(3);
        nearStationFeed.setUrl(APIManager.getNearStationIPUrl(ip, station.getId()));
        nearStationFeed.startFeed();
    }


    @Override
    public void update(Observable obs, final Object data) {
        // The fragment may already be detached when the feed reports. With no activity the update
        // is dropped.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Adapter changes are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(obs instanceof NearStationFeed) {
                    // The data is taken to be a list of near station ids. Ids the station has no
                    // location for are skipped; for example, ids [a, b, c] where b has no location
                    // give two rows.
                    List<String> nearStationIds = (List<String>)data;
                    locations.clear();
                    for (String nearStationId : nearStationIds) {
                        Map<String, String> location = station.getLocation(nearStationId);
                        if (location != null) {
                            locations.add(location);
                        }
                    }
                    // The same list is handed back to the adapter and a full refresh follows,
                    // since the contents were replaced wholesale.
                    regionalStationsAdapter.setLocation(locations);
                    regionalStationsAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as on a cancelled request, or a denial leaves the grant
                // prompt shown.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is checked again before the location client is used, then the
                    // same success and fallback path as onViewCreated runs.
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        lytGrantLocation.setVisibility(View.GONE);
                        recItems.setVisibility(View.VISIBLE);
                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location != null) {
                                            listenApp.currentLocation = location;
                                            startNearStationFeed(location.getLatitude(), location.getLongitude());
                                        }
                                    }
                                })
                                .addOnFailureListener(getActivity(), new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                                        startNearStationFeedIp(ipAddress);
                                    }
                                });
                    }
                }
                return;
            }
        }
    }
}
