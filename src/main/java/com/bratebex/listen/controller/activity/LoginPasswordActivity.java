/*
 * Second step of sign-in: collects a password for the email passed in the launching intent, posts
 * both to the login URL through loginFeed, and handles the answer in update(). An error marks the
 * field red and shows a message. Success stores the user id, starts the analytics, purchase,
 * subscription and bookmark follow-ups, then reloads the shared listenApp.initFeed for that user.
 * When initFeed answers, the inherited loadHiddenWebView runs, and onHiddenWebViewLoaded opens the
 * main screen, rebinds the current station's stream and finishes. The show-password choice is kept
 * in app.settings.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Gets feed results through the inherited update(Observable, Object); loginFeed and
 * listenApp.initFeed each register this activity only while their request is in flight.
 */
public class LoginPasswordActivity extends ListenActivity {

    private EditText edtPassword;
    private CardView btnSignIn;

    /**
     * Per-instance feed used only for the login POST; update() tells it apart from the shared
     * initFeed by reference.
     */
    private InitFeed loginFeed = new InitFeed();

    /**
     * Read from the launching intent's linkAlexa extra; when true, onHiddenWebViewLoaded also
     * starts the app-to-app linking intent after opening the main screen.
     */
    private Boolean linkAlexa = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_password);

        // Everything below reads the initialised framework's settings, config and language
        // strings; when it is not ready the layout is shown with no text or listeners attached.
        if (app != null && app.frameworkInitialised) {

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            setTitle(listenApp.getLanguageString("access_login_password_page"));

            AnalyticsManager.getInstance().sendPageView("/login/password/");

            ImageButton btnBack = findViewById(R.id.btnBack);
            btnBack.setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

            edtPassword = findViewById(R.id.edtPassword);
            edtPassword.setOnEditorActionListener(actionListener);
            edtPassword.addTextChangedListener(textWatcher);
            edtPassword.setContentDescription(listenApp.getLanguageString("access_login_password_edit"));
            edtPassword.requestFocus();

            // Restores the last saved password-visibility state; onCheckButtonListener flips
            // between the same two states.
            if (app.settings.getBoolean("showPassword")) {
                app.settings.set("showPassword", true);
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
                ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
                ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
            } else {
                app.settings.set("showPassword", false);
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
                ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
                ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
            }

            linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);

            btnSignIn = findViewById(R.id.btnSignIn);
            // The button starts with its disabled colours and textWatcher recolours it. The colour
            // is only a hint: the click listener is attached regardless, and
            // onSignInButtonListener accepts any non-empty password.
            btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

            ((TextView) findViewById(R.id.txtPassword)).setText(listenApp.getLanguageString("login_password_label"));

            findViewById(R.id.lytButton).setOnClickListener(onSignInButtonListener);
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_password_sign_in_button", "access_suffix_button"));

            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("login_password_header"));
            ((TextView) findViewById(R.id.txtLoginPasswordInfo)).setText(listenApp.getLanguageString("login_password_info").replace("#APP_NAME#", app.config.getValue("text", "appName")));
            ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_password_sign_in_button"));
            ((Button) findViewById(R.id.btnForgotPassword)).setText(listenApp.getLanguageString("login_password_forgot_password_button"));

            try {
                findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            } catch (Exception ignored) {
            }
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
        // Unregisters from both feeds so a response that arrives after this screen is destroyed is
        // not delivered to it; the shared initFeed lives on after this activity.
        listenApp.initFeed.deleteObserver(thisActivity);
        loginFeed.deleteObserver(thisActivity);
    }

    public void onBackButtonListener(View v) {
        finish();
    }

    public void onClearButtonListener(View v) {
        edtPassword.setText("");
    }

    /**
     * Flips the stored flag and applies the matching input type, toggle icon and accessibility
     * label; the typeface is set again after each input-type change so both states use the same
     * font.
     */
    public void onCheckButtonListener(View v) {

        Log.d("onCheckButtonListener()");
        Log.d("showPassword: " + app.settings.getBoolean("showPassword"));

        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
            ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
        } else {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
            ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
        }

        // Saved so the next onCreate restores the same state.
        app.settings.save();
    }

    public void onForgotPasswordButtonListener(View v) {

        Intent i = new Intent(thisActivity, ResetPasswordActivity.class);
        // Forwards the email this screen was launched with; it is null if the launcher supplied
        // none.
        i.putExtra("email", getIntent().getStringExtra("email"));
        startActivity(i);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Both feeds call this; each branch matches its feed by reference and handles one answer
        // per request.
        super.update(observable, data);

        if (observable == loginFeed) {

            // Stopped and stripped of all observers before handling, so no further notifications
            // arrive until startLoginFeed registers again.
            loginFeed.stopFeed();
            loginFeed.deleteObservers();

            // Feed callbacks may arrive off the main thread, so all view changes are posted to the
            // UI thread.
            thisActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // On error the server's toastMessage is shown, or the localised fallback when
                    // it is null, and the field gets red text (opaque red in ARGB) and the error
                    // background.
                    if (loginFeed.error) {
                        ((TextView) findViewById(R.id.txtLoginPasswordInfo)).setText((loginFeed.toastMessage != null) ? loginFeed.toastMessage : listenApp.getLanguageString("login_password_error"));
                        edtPassword.setTextColor(0xFFFF0000);
                        edtPassword.setBackgroundResource(R.drawable.v9_edit_text_error_background);
                    } else if (loginFeed.isUserLoggedIn() || !loginFeed.settingsItem.shouldNag) {
                        // Stored and saved first because the analytics and purchase calls below
                        // read the id back from settings.
                        app.settings.set("userIdv9", loginFeed.getUserId());
                        app.settings.save();

                        AnalyticsManager pAnalyticsManager = AnalyticsManager.getInstance();
                        pAnalyticsManager.setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));

                        RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());

                        loginFeed.deleteObserver(thisActivity);
                        // Reloads the shared initFeed for the new user id; its answer arrives in
                        // the second branch of this method.
                        startInitFeed(APIManager.getInitUrl(app.currentLocation, loginFeed.getUserId()));

                        SubscriptionsManager.getInstance().startSubscriptionsFeed();

                        BookmarkManager.getInstance().startSubscriptionsFeed();
                    }
                }
            });
        } else if (observable == listenApp.initFeed) {
            // One-shot: stops and unsubscribes before continuing, so later refreshes of the shared
            // feed do not rerun the post-login steps.
            listenApp.initFeed.stopFeed();
            listenApp.initFeed.deleteObserver(this);

            // Login
            AnalyticsManager.getInstance().sendEvent("login", "logged in", null, 0);

            // Inherited; when it completes, control comes back in onHiddenWebViewLoaded.
            loadHiddenWebView();
        }
    }

    private View.OnClickListener onSignInButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The email comes from the intent that opened this screen.
            String email = getIntent().getStringExtra("email");
            String password = edtPassword.getText().toString();

            // An empty field shows a toast instead of posting; any non-empty password is sent,
            // even one shorter than the six characters that switch the button to its enabled
            // colours.
            if (password != null && password.length() > 0) {
                FormBody.Builder postBuilder = new FormBody.Builder();
                // Default fields from APIManager go in first; email, password, device model, app
                // id and carrier are added after.
                APIManager.setDefaultPostValues(app.currentLocation, postBuilder);
                postBuilder.add("email", email);
                postBuilder.add("password", password);
                postBuilder.add("device", Build.MODEL);
                postBuilder.add("appid", APIManager.getAppId());

                // The carrier lookup never blocks sign-in: a null from Uri.encode (it returns null
                // for a null name) or any exception sends an empty carrier field instead.
                try {
                    String carrierName = AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext());
                    String carrierNameEnc = Uri.encode(carrierName);
                    if (carrierNameEnc != null) {
                        Log.d("Adding carrier: " + carrierNameEnc);
                        postBuilder.add("carrier", carrierNameEnc);
                    } else {
                        Log.e("No carrier");
                        postBuilder.add("carrier", "");
                    }
                } catch (Exception ex) {
                    Log.e("Exception: " + ex.getMessage());
                    Log.e("No carrier");
                    postBuilder.add("carrier", "");
                }

                startLoginFeed(APIManager.getLoginUrl(), postBuilder.build());
            } else {
                Toast.makeText(thisActivity, listenApp.getLanguageString("login_password_warning"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void startLoginFeed(String loginUrl, RequestBody postData) {
        // The stored authorization token is cleared before a new login is attempted.
        listenApp.clearAuthorizationToken();

        // The feed is stopped before it is reconfigured, so a second tap restarts the request with
        // the new form data and URL.
        loginFeed.stopFeed();
        loginFeed.addObserver(thisActivity);
        // Same interval and error-limit settings as startInitFeed, plus the form body for the
        // POST.
        loginFeed.setUpdateInterval(-1);
        loginFeed.setMaxLoadErrors(0);
        loginFeed.setPostData(postData);
        loginFeed.setUrl(loginUrl);
        loginFeed.startFeed();
    }

    private void startInitFeed(String initUrl) {
        // Same stop-then-configure sequence on the application-wide initFeed, with no post data;
        // registering this activity routes the answer to update().
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(initUrl);
        listenApp.initFeed.startFeed();
    }

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // The keyboard's Next action acts as a sign-in tap; onClick is given null because the
            // listener never reads its view argument.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onSignInButtonListener.onClick(null);

                handled = true;
            }
            return handled;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // btnSignIn is null only if onCreate skipped view setup.
            if (btnSignIn != null) {

                // Six characters is the threshold for the enabled look: with 5 characters the
                // title keeps the semi colour, and the 6th switches it to the app colour; deleting
                // back to 5 reverts it.
                if (s.length() >= 6) {
                    btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                } else {
                    btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onHiddenWebViewLoaded() {
        Log.d("AUTH onHiddenWebViewLoaded()");

        Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
        // REORDER_TO_FRONT brings an existing main activity instance in the task forward instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // Handle Alexa app to app linking...
        if (linkAlexa) {
            startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
        }

        // Any exception while rebinding the station is swallowed, so finish() is still reached.
        try {
            boolean hq = StationManager.getInstance().isHq();
            Log.d("HQ/LQ: HQ: " + hq);

            // Reload the current station from the new init feed
            if (listenApp.currentStation != null) {
                // The current station is looked up by name in the reloaded init feed, so stream
                // URLs come from the new user's feed.
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));

                // While playing, the stream is stopped, re-initialised with the station's HQ/LQ
                // URLs and restarted; otherwise it is only re-initialised with the same arguments.
                if (listenApp.isPlaying()) {
                    stopStreaming();
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(),
                            listenApp.currentStation.getLqUrl(), hq, true);

                    startStreaming(); // Restart playback with the station's URLs...
                } else {
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(),
                            listenApp.currentStation.getLqUrl(), hq, true);
                }
            }
        } catch (Exception ignored) {
        }

        finish();
    }

    @Override
    protected void tint() {
        Log.d("tint()");
    }

}
