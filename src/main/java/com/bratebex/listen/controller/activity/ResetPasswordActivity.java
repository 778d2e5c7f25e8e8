/*
 * Lets the user request a password reset for an email address. The field is prefilled from the
 * "email" extra, and a text watcher recolours the button according to whether the text matches an
 * email pattern. Either the button or the keyboard send action builds the reset URL and calls
 * startFeeds. startFeeds runs the shared listenApp.initFeed once, with this activity as observer.
 * update then stops the feed, removes all its observers and, on the UI thread, shows an error
 * toast or opens SuccessActivity.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class ResetPasswordActivity extends ListenActivity {

	private EditText edtEmail;
	private CardView btnResetPassword;

	/* Activity state */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		if (app == null || !app.frameworkInitialised) return;

		findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

		// accessibility
		setTitle(listenApp.getLanguageString("access_reset_password_page"));

		// analytics
		AnalyticsManager.getInstance().sendPageView("/login/password/forgot/");

		((ImageButton) findViewById(R.id.btnBack)).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail.setOnEditorActionListener(actionListener);
		// The text is set before the watcher is added, so a prefilled email does not recolour the
		// button until the first edit.
		edtEmail.setText(getIntent().getStringExtra("email"));
		edtEmail.setContentDescription(listenApp.getLanguageString("access_reset_password_email_edit"));
		edtEmail.addTextChangedListener(textWatcher);

		btnResetPassword = (CardView) findViewById(R.id.btnResetPassword);
		findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("reset_password_button", "access_suffix_button"));

		//titles

		((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("reset_password_header"));
		((TextView) findViewById(R.id.txtResetPasswordInfo)).setText(listenApp.getLanguageString("reset_password_info"));
		((TextView) findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));

		//button

		(((TextView) findViewById(R.id.txtButtonTitle))).setText(listenApp.getLanguageString("reset_password_button"));
		// The click listener sits on lytButton; the btnResetPassword card is only recoloured.
		findViewById(R.id.lytButton).setOnClickListener(onResetPasswordButtonListener);

		try {
			findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
		} catch (Exception e) {
		}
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
	public void onDestroy() {
		super.onDestroy();
	}

	/* Controls */

	public void onBackButtonListener(View v) {
		finish();
	}

	public View.OnClickListener onResetPasswordButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The request is sent with whatever the field holds; the email match in the watcher
			// changes only colours.
			startFeeds(APIManager.getResetUrl(edtEmail.getText().toString()));
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Guards against calls made before btnResetPassword is assigned in onCreate.
			if (btnResetPassword != null) {
				if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
					btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
				} else {
					btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
				}
			}

		}
	};

	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

			boolean result = false;
			// Only the send action triggers the reset. The click handler ignores its view, so null
			// is passed, and any other action returns false so the default handling continues.
			if (id == EditorInfo.IME_ACTION_SEND) {
				onResetPasswordButtonListener.onClick(null);
				result = true;
			}
			return result;
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// Only initFeed notifications are handled here; other observables go to super alone.
		if (observable == listenApp.initFeed) {
			// Stopping the feed and removing every observer, not just this activity, makes the
			// request one-shot on the shared feed.
			listenApp.initFeed.stopFeed();
			listenApp.initFeed.deleteObservers();

			// The toast and the activity start are posted to the UI thread because the observer
			// callback is not assumed to run there.
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listenApp.initFeed.error) {
						Toast.makeText(thisActivity, listenApp.initFeed.toastMessage, Toast.LENGTH_LONG).show();
					}else {
						AnalyticsManager.getInstance().sendEvent("login", "forgot password", null, 0);
						//show success activity
						Toast.makeText(thisActivity, "Password reset. Check your email for a new password.", Toast.LENGTH_LONG).show();
						// This activity is not finished, so returning from SuccessActivity lands
						// back on the reset form.
						Intent intent = new Intent(thisActivity, SuccessActivity.class);
						intent.putExtra("successInfo", listenApp.getLanguageString("success_reset_password_info"));
						startActivity(intent);
					}
				}
			});
		}
	}

	private void startFeeds(final String url) {

		// start init feed (observe)
		listenApp.initFeed.stopFeed();
		listenApp.initFeed.addObserver(thisActivity);
		listenApp.initFeed.setUpdateInterval(-1);
		listenApp.initFeed.setMaxLoadErrors(0);
		listenApp.initFeed.setUrl(url);
		listenApp.initFeed.startFeed();
	}

	/* Tint */

	@Override
	protected void tint() {
		// super.tint is not called, so no base tinting happens on this screen.
		Log.d("tint()");
	}
}
