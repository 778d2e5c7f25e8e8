/*
 * Shows a success message taken from the "successInfo" intent extra, plus a button that brings the
 * app's main activity class to the front. The back key is consumed, so this screen can only be
 * left through that button.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.renvolia.framework.utils.Log;

public class SuccessActivity
		extends ListenActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		if (app == null || !app.frameworkInitialised)
			return;
		findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
		setTitle(listenApp.getLanguageString("access_account_setup_success_page"));

		final Bundle extras = getIntent().getExtras();

		((TextView) findViewById(R.id.txtSuccess)).setText(extras.getString("successInfo"));

		((Button) findViewById(R.id.btnStartListening))
				.setText(listenApp.getLanguageString("success_start_listening_button"));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is initialised again on every resume.
		onActionBarInit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true swallows back, so the activity neither finishes nor navigates back.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public void onStartListeningButtonListener(View v) {
		final Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
		// REORDER_TO_FRONT brings an existing instance of the main activity forward instead of
		// stacking a new one. This activity is not finished here.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Replaces the inherited tint() with a log call only.
	 */
	@Override
	protected void tint() {
		Log.d("tint()");
	}

}
