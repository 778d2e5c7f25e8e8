/*
 * Shows an HTML advert in a WebView over the app for a fixed number of seconds and then closes
 * itself. onCreate reads url and durationMilliseconds from the intent, starts a one-second
 * countdown and fetches the page through an EventFeed. update() loads the returned HTML, or closes
 * the screen if the data is not a String. closeTimerTask and setRemainingTime repost each other on
 * the inherited handler until remainingSeconds goes below zero. The back key, the back button and
 * the page's JavaScript close callback also finish the screen, and onDestroy stops the feed, the
 * countdown and the WebView.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.EventFeed;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class InStreamActivity extends ListenOverlayActivity
{
	public static final int INSTREAM_AD_PADDING_MS = 2000;

	private EventFeed instreamEventFeed = new EventFeed();

	private WebView webInStream = null;

	private String url;
	private int durationMilliseconds;
	/**
	 * Whole seconds left; the screen closes once this reaches -1.
	 */
	private int remainingSeconds;

	@Override
	public void onCreate( Bundle state )
	{
		Log.d( "INS onCreate()" );
		super.onCreate( state );
		setContentView( R.layout.activity_instream );

		durationMilliseconds = 0;
		remainingSeconds = 0;

		if ( app != null && app.frameworkInitialised )
		{
			setTitle( listenApp.getLanguageString( "access_instream_page" ) );

			AnalyticsManager.getInstance().sendPageView( "/instream/" );

			try
			{
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
			catch ( Exception e )
			{
			}

			Bundle extra = getIntent().getExtras();
			if ( extra != null )
			{
				url = extra.getString( "url" );
				durationMilliseconds = extra.getInt( "durationMilliseconds" );

				// Integer division truncates, so 2500 ms gives 2; the ticks then leave 1, 0 and
				// -1, and the screen closes about 3 seconds in. A missing extra gives 0, which
				// closes after one tick.
				remainingSeconds = durationMilliseconds / 1000;

				Log.d( "INS url: " + url );
				Log.d( "INS durationMilliseconds: " + durationMilliseconds );
				Log.d( "INS remainingSeconds: " + remainingSeconds );

				// Starts the countdown straight away, before any HTML has arrived.
				setRemainingTime();

				webInStream = (WebView)findViewById( R.id.webInStream );

				JSInterface jsi = new JSInterface();
				// The page can end the advert early through jsinterface; that path logs a timeout,
				// stops the countdown and finishes.
				jsi.setOnCloseFullScreenListener( new OnCloseFullScreenListener()
								{
									@Override
									public void onClosePanel()
									{
										runOnUiThread( new Runnable()
										{
											@Override
											public void run()
											{
												AnalyticsManager.getInstance().sendEvent( "advert", "timeout", "instream", 0L );

												cancelCloseTimer();
												findViewById( R.id.root ).setVisibility( View.GONE );
												finish();
											}
										} );
									}
								}
				);

				WebSettings webSettings = webInStream.getSettings();
				// JavaScript must be enabled for the page to call the jsinterface object added
				// below.
				webSettings.setJavaScriptEnabled( true );
				webSettings.setDomStorageEnabled( true );
				webSettings.setLoadWithOverviewMode( true );
				webInStream.addJavascriptInterface( jsi, "jsinterface" );
				webInStream.setBackgroundColor( Color.TRANSPARENT );
				webInStream.setLayerType( WebView.LAYER_TYPE_HARDWARE, null );
				webInStream.setBackgroundResource( android.R.color.transparent );

				startFeed( url );
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		Log.d( "INS onDestroy()" );

		// The observer and feed are stopped first, so that no late update() posts work against a
		// WebView that is already destroyed.
		instreamEventFeed.deleteObserver( thisActivity );
		instreamEventFeed.stopFeed();

		cancelCloseTimer();

		if ( webInStream != null )
		{
			webInStream.stopLoading();
			webInStream.removeJavascriptInterface( "jsinterface" );
			webInStream.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			AnalyticsManager.getInstance().sendEvent( "advert", "close", "instream", 0L );

			findViewById( R.id.root ).setVisibility( View.GONE );
			finish();
			overridePendingTransition( 0, 0 );
			return true;
		}

		return super.onKeyDown( keyCode, event );
	}

	public void onBackButtonListener( View v )
	{
		Log.d( "onBackButtonListener()" );
		AnalyticsManager.getInstance().sendEvent( "advert", "close", "instream", 0L );

		findViewById( R.id.root ).setVisibility( View.GONE );
		finish();
		overridePendingTransition( 0, 0 );
	}

	private void startFeed( String url )
	{
		Log.d( "INS startFeed(" + url + ")" );

		// Stopping first ends any earlier run of the feed before the new settings and URL take
		// effect.
		instreamEventFeed.stopFeed();
		instreamEventFeed.addObserver( thisActivity );
		instreamEventFeed.setUpdateInterval( -1 );
		instreamEventFeed.setMaxLoadErrors( 0 );
		instreamEventFeed.setUrl( url );
		instreamEventFeed.startFeed();
	}

	@Override
	public void update( final Observable observable, Object data )
	{
		Log.d( "INS update()" );

		if ( observable == instreamEventFeed )
		{
			Log.d( "INS observable == instreamEventFeed" );

			// Only String data is loaded as HTML; null or any other value closes the screen.
			if ( data != null && data instanceof String )
			{
				final String html = (String)data;
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// Restarts the one-second wait as the page is loaded.
						setCloseTimer();
						webInStream.loadDataWithBaseURL( "ignore://this", html, "text/html", "utf-8", "" );
					}
				} );
			}
			else
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						findViewById( R.id.root ).setVisibility( View.GONE );
						finish();
						overridePendingTransition( 0, 0 );
					}
				} );
			}
		}
	}

	/**
	 * Each run decrements remainingSeconds on the UI thread and calls setRemainingTime, which
	 * either reposts this task or closes the screen, so the task chains itself.
	 */
	protected Runnable closeTimerTask = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d( "INS closeTimerTask()" );
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					remainingSeconds--;
					setRemainingTime();
				}
			} );
		}
	};

	protected void setCloseTimer()
	{
		Log.d( "INS setCloseTimer()" );

		if ( handler != null )
		{
			// Removing first keeps only one tick pending, so repeated calls don't speed up the
			// countdown.
			handler.removeCallbacks( closeTimerTask );
			handler.postDelayed( closeTimerTask, 1000 );
		}
	}

	protected void cancelCloseTimer()
	{
		Log.d( "INS cancelSleepTimer()" );

		if ( handler != null )
		{
			handler.removeCallbacks( closeTimerTask );
		}
	}

	public void setRemainingTime()
	{
		// At 0 one more tick is still posted, and only -1 sends the timeout event and finishes;
		// with no handler the countdown never moves.
		if ( remainingSeconds >= 0 )
		{
			if ( handler != null )
			{
				handler.postDelayed( closeTimerTask, 1000 );
			}
		}
		else
		{
			AnalyticsManager.getInstance().sendEvent( "advert", "timeout", "instream", 0L );

			findViewById( R.id.root ).setVisibility( View.GONE );
			finish();
			overridePendingTransition( 0, 0 );
		}
	}
}
