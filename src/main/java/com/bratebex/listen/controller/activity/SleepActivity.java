/*
 * Lets the user set, edit or cancel a sleep timer through a five-character "mm:ss" text field. A
 * TextWatcher masks that field so typed digits overwrite the existing ones in place and the value
 * stays at or under sixty minutes. The Set button parses the field as UTC minutes and seconds and
 * passes the count to listenApp.sleep. A Runnable reposts itself on the shared handler every
 * second, copying listenApp.sleepTimerSecondsRemaining into the field. Once that count drops to -1
 * or below, it stops reposting and swaps the buttons back to Set.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SleepActivity
		extends ListenOverlayActivity {

	/**
	 * Exactly one hour needs this literal, because "mm:ss" formatting of 3600 seconds wraps to
	 * "00:00". The watcher also uses it as the clamp value.
	 */
	private final static String ONE_HOUR = "60:00";
	private final static int ONE_HOUR_IN_SECONDS = 3600;

	private EditText edtTime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep);
		// The layout is already set at this point, but titles, buttons and the watcher are left
		// untouched when the framework is not ready.
		if (app == null || !app.frameworkInitialised)
			return;
		setTitle(listenApp.getLanguageString("access_sleep_page"));
		AnalyticsManager.getInstance().sendPageView("/sleeptimer/");
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (final Exception e) {
		}
		// A timer that is already running starts in the Cancel/Edit state. Passing -1 only
		// restarts the per-second display loop, because setSleepTimer calls listenApp.sleep just
		// for positive values.
		if (listenApp.sleepTimerSecondsRemaining > 0) {
			findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
			findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSet).setVisibility(View.GONE);
			setSleepTimer(-1);
		} else {
			findViewById(R.id.btnCancel).setVisibility(View.GONE);
			findViewById(R.id.btnEdit).setVisibility(View.GONE);
			findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
		}
		edtTime = (EditText) findViewById(R.id.edtTime);
		edtTime.addTextChangedListener(textWatcher);
		findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString(
				"access_misc_close_button", "access_suffix_button"));

		((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp
				.getLanguageString("sleep_header"));
		((Button) findViewById(R.id.btnEdit)).setText(listenApp
				.getLanguageString("sleep_edit_button"));
		((Button) findViewById(R.id.btnCancel)).setText(listenApp
				.getLanguageString("sleep_cancel_button"));
		((Button) findViewById(R.id.btnSet)).setText(listenApp
				.getLanguageString("sleep_set_button"));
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
		cancelSleepTimer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackButtonListener(final View v) {
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	public void onSetButtonListener(final View v) {
		Log.d("TIM onSetButtonListener()");
		edtTime.clearFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Parsing in UTC makes the Date's milliseconds equal the duration. For example, "05:30"
		// becomes 330000 ms, which is 330 seconds. "00:00" leaves everything unchanged, and a
		// parse failure is only printed.
		final SimpleDateFormat timerFormat = new SimpleDateFormat("mm:ss");
		timerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			final int sleepTimerSecs = (int) (timerFormat.parse(edtTime.getText().toString())
					.getTime() / 1000);
			if (sleepTimerSecs > 0) {
				setSleepTimer(sleepTimerSecs);
				AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer",
						String.valueOf(sleepTimerSecs), 0);
				findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
				findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
				findViewById(R.id.btnSet).setVisibility(View.GONE);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void onEditButtonListener(final View v) {
		edtTime.requestFocus();
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The display loop is stopped before the app timer is cancelled, so the field is not
		// overwritten while the user edits it.
		cancelSleepTimer();
		listenApp.sleepCancel();
		findViewById(R.id.btnCancel).setVisibility(View.GONE);
		findViewById(R.id.btnEdit).setVisibility(View.GONE);
		findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
	}

	public void onCancelButtonListener(final View v) {
		listenApp.sleepCancel();
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	protected void setSleepTimer(final int seconds) {
		Log.d("TIM setSleepTimer(" + seconds + ")");
		// Removing any pending post first keeps exactly one update queued, so repeated calls do
		// not speed up the refresh.
		handler.removeCallbacks(startSleepUpdateTask);
		handler.postDelayed(startSleepUpdateTask, 1000);
		if (seconds > 0)
			listenApp.sleep(seconds);
	}

	protected void cancelSleepTimer() {
		handler.removeCallbacks(startSleepUpdateTask);
	}

	/**
	 * Each run posts to the UI thread and, while time remains, schedules itself again after 1000
	 * ms. The else branch does not repost, which ends the loop.
	 */
	protected Runnable startSleepUpdateTask = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listenApp.sleepTimerSecondsRemaining > -1) {
						// The watcher is detached so this programmatic update is neither masked
						// nor reverted to the snapshot.
						edtTime.removeTextChangedListener(textWatcher);
						edtTime.setText(
								formatElapsedTime(listenApp.sleepTimerSecondsRemaining));
						edtTime.addTextChangedListener(textWatcher);
						handler.postDelayed(startSleepUpdateTask, 1000);
					} else {
						findViewById(R.id.btnCancel).setVisibility(View.GONE);
						findViewById(R.id.btnEdit).setVisibility(View.GONE);
						findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};

	/**
	 * Keeps the field at a fixed "mm:ss" shape. beforeText is the snapshot from beforeTextChanged
	 * and is restored whenever an edit cannot be accepted.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		String beforeText = null;

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
				final int count) {

			// The watcher is removed while it rewrites the text, so its own setText calls do not
			// re-enter onTextChanged. It is re-added at the end.
			edtTime.removeTextChangedListener(this);

			// Deletions that shorten the text below five characters are undone, with the cursor
			// put back where the edit happened.
			if (s.length() < 5) {
				edtTime.setText(beforeText);
				edtTime.setSelection(start);
			} else {

				// Overwrite digits in place, skipping over the colon

				final StringBuilder time = new StringBuilder(s);

				// A digit typed at the colon's index is moved past the colon onto the tens of
				// seconds, which are capped at 5. For example, typing 7 at index 2 of "12:34"
				// gives "127:34", then "12:34", then "12:54", with the cursor at 4.
				if (start == 2) {
					final char removedChar = time.charAt(start);
					time.deleteCharAt(start);
					if (Character.getNumericValue(removedChar) > 5)
						time.setCharAt(start + 1, '5');
					else
						time.setCharAt(start + 1, removedChar);
					edtTime.setText(time.toString());
					edtTime.setSelection(start + 2);
				} else if (start > 4) {
					edtTime.setText(beforeText);
					edtTime.setSelection(start);
				} else {
					// The new digit at start has pushed the old one to start+1, and deleting that
					// one makes it an overwrite. For example, typing 1 at index 0 of "32:34" gives
					// "132:34", which becomes "12:34". At index 3 (tens of seconds), values above
					// 5 become 5.
					time.deleteCharAt(start + 1);
					if (start == 3
							&& Character.getNumericValue(time.charAt(start)) > 5) {
						time.setCharAt(start, '5');
					}
					edtTime.setText(time.toString());
					edtTime.setSelection(start + 1);
				}

				// Keep under 60 mins

				if (Character.getNumericValue(time.charAt(0)) > 5) {
					time.setLength(0);
					time.append(ONE_HOUR);
					edtTime.setText(time.toString());
					edtTime.setSelection(0);
				}

			}

			edtTime.addTextChangedListener(this);

		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
			beforeText = s.toString();
		}

		@Override
		public void afterTextChanged(final Editable s) {

		}

	};

	/**
	 * Formats a second count as a UTC time, so it shows minutes and seconds within the hour. For
	 * example, 330 becomes "05:30". Exactly 3600 is special-cased to "60:00", while larger values
	 * wrap.
	 */
	private String formatElapsedTime(final int timeInSeconds) {
		if (timeInSeconds == ONE_HOUR_IN_SECONDS)
			return ONE_HOUR;
		final Date date = new Date(timeInSeconds * 1000L);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}

}
