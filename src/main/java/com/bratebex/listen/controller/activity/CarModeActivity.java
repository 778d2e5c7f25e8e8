/*
 * Shows a full-screen car-mode player that keeps the screen on and lets the user step through
 * stations or an on-demand playlist and change the music volume. An empty playlist means radio
 * mode and a non-empty one means on-demand mode, and updateNowPlaying, updateStationBranding and
 * the previous and next listeners all branch on that same test. The activity observes
 * currentStationFeed only between onResume and onPause. Feed updates, on-demand audio events and
 * button presses redraw the screen through updateNowPlaying and tint. Toolbar layout changes and
 * tint both reapply the station colours and logo through updateStationBranding.
 */
package com.bratebex.listen.controller.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class CarModeActivity extends ListenActivity
{
	private Toolbar tlbMain;

	@Override
	public void onCreate( Bundle state )
	{
		Log.d( "onCreate()" );
		super.onCreate( state );
		setContentView( R.layout.activity_car_mode );

		// Setup runs only once the application object exists and its framework is initialised;
		// otherwise only the layout is set, and tlbMain, the car-mode drawables and the TalkBack
		// descriptions stay unset.
		if ( app != null && listenApp.frameworkInitialised )
		{
			hideSystemUI();

			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

			setTitle( listenApp.getLanguageString( "access_car_mode_page" ) );

			AnalyticsManager.getInstance().sendPageView( "/carmode/" );

			initToolbar();

			// The inherited play, pause and stop drawable fields are pointed at the car-mode
			// images during creation, before any redraw runs.
			pauseButtonResourceId = R.drawable.car_mode_pause;
			stopButtonResourceId = R.drawable.car_mode_stop;
			playButtonResourceId = R.drawable.car_mode_play;

			setupLanguageStrings();
		}
	}

	@Override
	public void onPause()
	{
		// Observing the feed only while resumed means updates that arrive while paused never reach
		// update(); onResume registers again.
		listenApp.currentStationFeed.deleteObserver( this );

		super.onPause();
	}

	@Override
	public void onResume()
	{
		listenApp.currentStationFeed.addObserver( this );

		refresh();
		// Set on every resume because the Glide loads in updateNowPlaying and updateToolbarLogo
		// use thisActivity as their context.
		thisActivity = this;
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Undoes the immersive flags and the keep-screen-on flag that onCreate and
		// onWindowFocusChanged applied.
		showSystemUI();

		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );

		// The system can bring the bars back while the window lacks focus, for example behind a
		// dialog, so they are hidden again each time focus returns.
		if ( hasFocus )
		{
			hideSystemUI();
		}
	}

	private void initToolbar()
	{
		tlbMain = (Toolbar)findViewById( R.id.tlbMain );

		// Every toolbar layout pass, the first one included, reapplies the colours and logo, so
		// branding follows any later resize.
		tlbMain.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
			{
				updateStationBranding();
			}
		} );

		// Initial colour, used until the first layout change triggers updateStationBranding.
		tlbMain.setBackgroundColor( listenApp.getCurrentStationColor() );

		setSupportActionBar( tlbMain );

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			// The blank title and subtitle leave the toolbar to the logo in imgStation and the
			// white close icon set as the up indicator.
			actionBar.setTitle( "" );
			actionBar.setSubtitle( "" );
			actionBar.setDisplayHomeAsUpEnabled( true );
			final Drawable upArrow = getResources().getDrawable( R.drawable.close_toolbar );
			upArrow.setColorFilter( getResources().getColor( R.color.white ), PorterDuff.Mode.SRC_IN );
			actionBar.setHomeAsUpIndicator( upArrow );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu( menu );
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Clearing first keeps a rebuilt menu from holding duplicate car-mode items and cast
		// buttons.
		menu.clear();

		getMenuInflater().inflate( R.menu.car_mode_menu, menu );

		initCastButton( menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		// The toolbar close icon arrives as the home item; it and the back key both go through
		// close() instead of the default handling.
		if ( id == android.R.id.home )
		{
			close();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			close();
			return true;
		}

		return super.onKeyDown( keyCode, event );
	}

	/**
	 * In radio mode this steps the station and refreshes the screen, tint and home list right
	 * here; in on-demand mode only previousOnDemand is called, and the screen waits for
	 * audioEventReceived to redraw it.
	 */
	public void onPreviousButtonListener( View v )
	{
		if ( listenApp.playlist.size() == 0 )
		{
			StationManager.getInstance().previous();
			updateNowPlaying();
			tint();

			if ( HomeFragment.getInstance() != null )
			{
				HomeFragment.getInstance().refresh();
			}
		}
		else
		{
			listenApp.previousOnDemand();
		}
	}

	/**
	 * Works like onPreviousButtonListener in the forward direction.
	 */
	public void onNextButtonListener( View v )
	{
		if ( listenApp.playlist.size() == 0 )
		{
			StationManager.getInstance().next();
			updateNowPlaying();
			tint();

			if ( HomeFragment.getInstance() != null )
			{
				HomeFragment.getInstance().refresh();
			}
		}
		else
		{
			listenApp.nextOnDemand();
		}
	}

	public void onVolumeDownButtonListener( View v )
	{
		// The level is read fresh on each press, so changes made with the hardware keys are kept;
		// at 0 nothing happens, and flag 0 changes the volume without showing the system volume
		// panel.
		currentVolume = app.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		if ( currentVolume > 0 )
		{
			currentVolume--;
			app.audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume, 0 );
		}
	}

	public void onVolumeUpButtonListener( View v )
	{
		currentVolume = app.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		// If the level already equals getStreamMaxVolume, say 15 of 15, the press does nothing.
		if ( currentVolume < app.audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) )
		{
			currentVolume++;
			app.audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume, 0 );
		}
	}

	@Override
	public void updateNowPlaying()
	{
		Log.d( "NOWP updateNowPlaying()" );

		// Runs on the UI thread because this is also called from update() and from the audio event
		// path, not only from clicks.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				ImageView imgNowPlaying = (ImageView)findViewById( R.id.imgNowPlaying );
				TextView txtNowPlaying = (TextView)findViewById( R.id.txtNowPlaying );

				ImageButton btnPrevious = (ImageButton)findViewById( R.id.btnPrevious );
				ImageButton btnNext = (ImageButton)findViewById( R.id.btnNext );

				if ( listenApp.playlist.size() == 0 )
				{
					//	RADIO
					View lytRadioSeekableControls = lytControls.findViewById( R.id.lytRadioSeekableControls );
					// Exactly one radio control row shows: the seekable row when isHls() is true,
					// the plain row otherwise.
					lytRadioSeekableControls.setVisibility( StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE );

					View lytRadioControls = lytControls.findViewById( R.id.lytRadioControls );
					lytRadioControls.setVisibility( StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE );

					lytControls.findViewById( R.id.lytRadioSeekableControls ).setVisibility( StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE );

					View lytPodcastControls = lytControls.findViewById( R.id.lytPodcastControls );
					lytPodcastControls.setVisibility( View.GONE );

					btnPrevious.setVisibility( listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE );
					btnNext.setVisibility( listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE );

					Log.d( "NOWP listenApp.isPlaying(): " + listenApp.isPlaying() );

					// For an app station the schedule entry comes from appStationsFeed instead of
					// currentStationFeed.
					StationListItem currentSLI = listenApp.currentStationFeed.getStationListItem( listenApp.currentStation.getId() );
					if ( listenApp.isCurrentStationAppStation() )
					{
						currentSLI = listenApp.appStationsFeed.getStationListItem( listenApp.currentStation.getId() );
					}

					// Image and text are chosen in this order: the now-playing item first, with
					// its event image or else the station hero image; then the schedule entry's
					// show image and info; and last the hero image with the station name.
					NowPlayingItem nowPlayingItem = listenApp.getNowPlayingItem();

					if ( nowPlayingItem != null )
					{
						String coverArt = nowPlayingItem.eventImageUrl;

						// Glide errors, such as those raised for a context that can no longer be
						// used, are ignored so the text below still updates.
						try
						{
							if ( coverArt != null )
							{
								GlideApp.with( thisActivity ).load( nowPlayingItem.eventImageUrl ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
							else
							{
								GlideApp.with( thisActivity ).load( listenApp.currentStation.getHeroUrl() ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
						}
						catch ( Exception e )
						{
						}
						// Track info needs both title and artist: a title with an empty artist
						// shows the station name instead.
						if ( nowPlayingItem.eventSongTitle != null && !nowPlayingItem.eventSongTitle.isEmpty() && nowPlayingItem.eventSongArtist != null && !nowPlayingItem.eventSongArtist.isEmpty() )
						{
							txtNowPlaying.setText( nowPlayingItem.getTrackInfo( listenApp.getLanguageString( "by" ) ) );
						}
						else
						{
							txtNowPlaying.setText( listenApp.currentStation.getName() );
						}
					}
					else if ( currentSLI != null )
					{
						if ( currentSLI.getShowImageUrl() != null )
						{
							try
							{
								GlideApp.with( thisActivity ).load( currentSLI.getShowImageUrl() ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
							catch ( Exception e )
							{
							}
							txtNowPlaying.setText( currentSLI.getShowInfo() );
						}
						else
						{
							try
							{
								GlideApp.with( thisActivity ).load( listenApp.currentStation.getHeroUrl() ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
							catch ( Exception e )
							{
							}
							txtNowPlaying.setText( listenApp.currentStation.getName() );
						}
					}
					else
					{
						try
						{
							GlideApp.with( CarModeActivity.this ).load( listenApp.currentStation.getHeroUrl() ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
						}
						catch ( Exception e )
						{
						}
						txtNowPlaying.setText( listenApp.currentStation.getName() );
					}
				}
				else
				{
					//	ON-DEMAND (PODCAST)

					View lytRadioSeekableControls = lytControls.findViewById( R.id.lytRadioSeekableControls );
					lytRadioSeekableControls.setVisibility( View.GONE );

					View lytRadioControls = lytControls.findViewById( R.id.lytRadioControls );
					lytRadioControls.setVisibility( View.GONE );

					View lytPodcastControls = findViewById( R.id.lytPodcastControls );
					lytPodcastControls.setVisibility( View.VISIBLE );

					int currentPlaylistIdx = listenApp.getOnDemandPlaylistIdx();
					Log.d( "CAR currentPlaylistIdx: " + currentPlaylistIdx );
					// Previous shows only after the first item, and next hides on the last one;
					// with 3 items at index 2, next is GONE because 2 >= 3 - 1.
					btnPrevious.setVisibility( currentPlaylistIdx > 0 ? View.VISIBLE : View.GONE );
					btnNext.setVisibility( currentPlaylistIdx >= listenApp.playlist.size() - 1 ? View.GONE : View.VISIBLE );

					// Every playlist entry must be an AudibleOnDemandItem, or this cast throws.
					AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem)listenApp.playlist.get( currentPlaylistIdx );
					if ( currentOnDemand != null )
					{
						Log.d( "currentOnDemand.type: " + currentOnDemand.type );

						String coverArt = currentOnDemand.imageUrl;
						if ( coverArt == null )
						{
							coverArt = currentOnDemand.imageUrl;
						}

						try
						{
							if ( coverArt != null )
							{
								GlideApp.with( thisActivity ).load( coverArt ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
							else
							{
								// With no item artwork, the hero image of the station named by the
								// global config key deepLinkDefaultStation is used; if that lookup
								// gives null, the exception is caught below.
								StationItem station = listenApp.initFeed.getStation( listenApp.globalConfigFeed.getValue( APIManager.getBaseAppId(), "deepLinkDefaultStation" ) );
								GlideApp.with( thisActivity ).load( station.getHeroUrl() ).transition( DrawableTransitionOptions.withCrossFade() ).into( imgNowPlaying );
							}
						}
						catch ( Exception e )
						{
						}

						txtNowPlaying.setText( currentOnDemand.title );
						Log.d( "CAR currentOnDemand.title: " + currentOnDemand.title );
					}
				}

				// Runs in both modes so the play/stop button follows getCurrentOnDemandState after
				// every redraw.
				updatePlayStopButton( listenApp.getCurrentOnDemandState() );
			}
		} );
	}

	private void updateToolbarLogo( String headerLogoUrl )
	{
		try
		{
			GlideApp.with( thisActivity ).load( headerLogoUrl ).transition( DrawableTransitionOptions.withCrossFade() ).into( (ImageView)findViewById( R.id.imgStation ) );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Picks one colour and one logo for the toolbar, root and controls. Radio mode uses the
	 * current station's header logo, or the app logo if there is no station. On-demand mode uses
	 * the item's station colour and logo when initFeed has its stationCode, and otherwise the app
	 * background colour with the app header logo.
	 */
	private void updateStationBranding()
	{
		if ( listenApp != null )
		{
			listenApp.setCurrentStationInfo();

			int backgroundColor = listenApp.getCurrentStationBackgroundColor();
			String headerLogoUrl = listenApp.getHeaderLogoUrl();

			if ( listenApp.playlist.size() == 0 )
			{
				//	non-OnDemand (e.g. radio)
				headerLogoUrl = listenApp.currentStation != null ? listenApp.currentStation.getHeaderLogoUrl() : listenApp.getHeaderLogoUrl();
			}
			else
			{
				// Reads listenApp.playlistIdx, which audioEventReceived copies from the player,
				// rather than getOnDemandPlaylistIdx, which updateNowPlaying uses.
				AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem)listenApp.playlist.get( listenApp.playlistIdx );

				if ( currentOnDemand.stationCode != null )
				{
					if ( listenApp.initFeed.containsStation( currentOnDemand.stationCode ) )
					{
						StationItem station = listenApp.initFeed.getStation( currentOnDemand.stationCode );
						backgroundColor = listenApp.getStationColor( station.getId() );
						headerLogoUrl = listenApp.getStationHeaderLogoUrl( station.getId() );
					}
					else
					{
						backgroundColor = listenApp.getAppBackgroundColor();
					}
				}
				else
				{
					backgroundColor = listenApp.getAppBackgroundColor();
				}
			}

			updateToolbarLogo( headerLogoUrl );

			tlbMain.setBackgroundColor( backgroundColor );

			// If the root or controls view fails, the error is ignored and the toolbar keeps the
			// colour set above.
			try
			{
				findViewById( R.id.root ).setBackground( new ColorDrawable( backgroundColor ) );
				lytControls.setBackgroundColor( backgroundColor );
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * TalkBack descriptions are set once at creation and reflect the play state at that moment.
	 * The podcast button reads "pause" while on-demand audio is playing.
	 */
	private void setupLanguageStrings()
	{
		if ( app.isPlaying() )
		{
			findViewById( R.id.btnPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_stop_button" ) );
			findViewById( R.id.btnRadioPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_stop_button" ) );
		}
		else
		{
			findViewById( R.id.btnPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_play_button" ) );
			findViewById( R.id.btnRadioPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_play_button" ) );
		}
		if ( app.isOnDemandPlaying() )
		{
			findViewById( R.id.btnPodcastPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_pause_button" ) );
		}
		else
		{
			findViewById( R.id.btnPodcastPlayerPlayStop ).setContentDescription( listenApp.getLanguageString( "talkback_play_button" ) );
		}

		findViewById( R.id.btnVolumeUp ).setContentDescription( listenApp.getLanguageString( "access_volume_up_button" ) );
		findViewById( R.id.btnVolumeDown ).setContentDescription( listenApp.getLanguageString( "access_volume_down_button" ) );
		findViewById( R.id.btnPrevious ).setContentDescription( listenApp.getLanguageString( "access_now_playing_previous_station_button" ) );
		findViewById( R.id.btnNext ).setContentDescription( listenApp.getLanguageString( "access_now_playing_next_station_button" ) );
	}

	/**
	 * Called on each resume but only logs, so resuming redraws nothing by itself.
	 */
	public void refresh()
	{
		Log.d( "refresh()" );
	}

	@Override
	public void update( final Observable observable, Object data )
	{
		Log.d( "update()" );

		super.update( observable, data );

		// Only currentStationFeed changes lead to a redraw here, and only in radio mode; on-demand
		// screens are redrawn from audioEventReceived.
		if ( observable == listenApp.currentStationFeed )
		{
			Log.d( "SHA observable == listenApp.currentStationFeed" );
			if ( listenApp.playlist.size() == 0 )
			{
				updateNowPlaying();
			}
		}
	}

	@Override
	public void audioEventReceived( final AudioEvent evt )
	{
		super.audioEventReceived( evt );

		// Only on-demand events count, and NEXT and BUFFERING are handled alike.
		if ( evt.type == AudioEvent.AudioType.ON_DEMAND )
		{
			switch ( evt.state )
			{
				case NEXT:
				case BUFFERING:
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							// The index must be copied before tint runs, because
							// updateStationBranding reads listenApp.playlistIdx to pick the item's
							// station colours.
							listenApp.playlistIdx = app.getOnDemandPlaylistIdx();
							updateNowPlaying();
							tint();
						}
					} );
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void tint()
	{
		Log.d( "tint()" );

		super.tint();

		// Station branding is applied after the inherited tint, so its colours end up on the
		// toolbar, root and controls.
		updateStationBranding();
	}

	private void hideSystemUI()
	{
		// FULLSCREEN and HIDE_NAVIGATION hide the bars, and the LAYOUT flags lay content out
		// behind them so it doesn't jump. IMMERSIVE keeps navigation hidden during touches until
		// the user swipes in from an edge.
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
	}

	private void showSystemUI()
	{
		// The layout flags stay set so content doesn't reflow, while the hiding flags are dropped
		// so the bars return.
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION );
	}
}
