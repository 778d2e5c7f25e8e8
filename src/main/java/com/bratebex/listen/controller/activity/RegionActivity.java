/*
 * Shows a region picker for one station. onCreate reads stationId, fromSettings and
 * stationBrandCode from the intent, then looks the station up in listenApp.initFeed. It displays
 * the station's splash logo and a localized message, and hosts a RegionPagerAdapter in a ViewPager
 * linked to a TabLayout. tint colours the header and the tabs from the station colour. The back
 * key is swallowed unless the screen was opened from settings.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.RegionPagerAdapter;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.GlideApp;
import com.google.android.material.tabs.TabLayout;
import com.renvolia.framework.utils.Log;

public class RegionActivity extends ListenOverlayActivity {
	private StationItem station;
	private ViewPager viewPager;
	private RegionPagerAdapter regionPagerAdapter;
	/**
	 * When false, back is consumed and cannot close this screen.
	 */
	private boolean fromSettings = false;
	private String stationBrandCode = null;

	/* Activity state */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region);
		if (app == null || !app.frameworkInitialised) return;

		// accessibility
		setTitle(listenApp.getLanguageString("access_region_page"));

		// portrait only!
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
		}

		final String stationId = getIntent().getStringExtra("stationId");

		fromSettings = getIntent().getBooleanExtra("fromSettings", false);

		stationBrandCode = getIntent().getStringExtra("stationBrandCode");

		station = listenApp.initFeed.getStation(stationId);

		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		try {
			GlideApp.with(thisActivity).load(station.getSplashLogoUrl()).into(imgLogo);
		} catch (Exception e) {
			imgLogo.setImageBitmap(null);
		}

		((TextView) findViewById(R.id.txtInfo)).setText(listenApp.getLanguageString("region_message"));

		regionPagerAdapter = new RegionPagerAdapter(getSupportFragmentManager(), -1, station);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(regionPagerAdapter);
		// ViewPager keeps up to three pages on each side of the current one alive, so switching
		// tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(3);

		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// The tabs are built from the adapter's pages and kept in sync with swipes.
		tabLayout.setupWithViewPager(viewPager);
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!fromSettings) {
				// Returning true consumes the key, so the activity stays open.
				return true;
			}
			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Tint */

	// tint everything
	@Override
	protected void tint() {
		super.tint();

		((FrameLayout) findViewById(R.id.lytHeader)).setBackgroundColor(Color.parseColor(station.getColor()));

		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setSelectedTabIndicatorColor(Color.parseColor(station.getColor()));
		// Unselected tab text is a fixed dark grey, and only the selected tab takes the station
		// colour.
		tabLayout.setTabTextColors(Color.parseColor("#3B3B3B"), Color.parseColor(station.getColor())
		);
	}

	@Override
	public void updateNowPlaying() {

	}
}
