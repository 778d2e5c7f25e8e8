/*
 * Runs the login entry screen: it collects an email, checks its format, then asks a verify feed
 * about it and opens either the password screen or the account setup screen. onCreate builds the
 * views only when the framework is initialised, picks the info text from intent extras, settings
 * or language strings, and decides whether skip is shown. The text watcher recolours the continue
 * button while typing, and the continue listener (also reached through the keyboard's Next action)
 * validates the email and calls startFeeds. startFeeds stores the email and starts a VerifyFeed
 * observed by this activity, whose Boolean result arrives in update. Leaving via home or the back
 * key clears postLoginStation, and onDestroy resumes or restarts on-demand audio depending on the
 * Chromecast connection.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.VerifyFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;

/**
 * Acts as the feed's observer through the update override; verifyFeed and verifyEmail are set
 * together in startFeeds and read together in update.
 */
public class LoginActivity extends ListenActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Replaced on every valid continue; update compares by identity, so a result from an earlier
     * feed instance is ignored.
     */
    private VerifyFeed verifyFeed;
    /**
     * Email forwarded to the next screen, captured when the request starts rather than read back
     * from the field.
     */
    private String verifyEmail;

    private CardView btnContinue;
    private EditText edtEmail;

    /**
     * Becomes true only in the alexaReasonText branch of onCreate and is forwarded to both
     * follow-up screens.
     */
    private Boolean linkAlexa = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        com.renvolia.framework.utils.Log.d("LOGINREQ onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // framework object initialisation
        if(app != null && app.frameworkInitialised) {

            // view initialisation
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            // action bar
            setTitle(listenApp.getLanguageString("access_login_page"));

            AnalyticsManager.getInstance().sendPageView("/login/");

            // view objects

            // edit text
            edtEmail = findViewById(R.id.edtEmail);
            // Lets the keyboard's Next action run the same validation as the continue button.
            edtEmail.setOnEditorActionListener(actionListener);
            edtEmail.setContentDescription(listenApp.getLanguageString("access_login_email_edit"));
            edtEmail.addTextChangedListener(textWatcher);

            // button
            btnContinue = findViewById(R.id.btnContinue);
            // Starts in the disabled colours; only the colours change, clicks are handled on
            // lytButton and validated there.
            btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

            // setting initial values for view objects
            ImageView imgLogo = findViewById(R.id.imgLogo);

            // If Glide throws while setting up the load, the logo is cleared instead of onCreate
            // failing.
            try {
                GlideApp.with(thisActivity)
                        .load(listenApp.getSplashLogoUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgLogo);
            } catch (Exception e) {
                imgLogo.setImageBitmap(null);
            }

            // info text
            String appName = app.config.getValue("text", "appName");

            // Info text precedence: audio preview text, incentive text, Alexa reason, premium
            // flow, the settings incentive text, then a language string chosen by appName's first
            // letter, e.g. "Aurora" uses login_info1 and "Radio" uses login_info2.
            if (getIntent().hasExtra("audioPreviewIncentiveText")) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("audioPreviewIncentiveText").replace("#APP_NAME#", appName));
            } else if (getIntent().hasExtra("incentiveText") && getIntent().getStringExtra("incentiveText") != null) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("incentiveText").replace("#APP_NAME#", appName));
            } else if (getIntent().hasExtra("alexaReasonText") && getIntent().getStringExtra("alexaReasonText") != null) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("alexaReasonText").replace("#APP_NAME#", appName));
                linkAlexa = true;
            } else if (getIntent().getBooleanExtra("showPremiumFlow", false)) {
                String loginPremiumInfo = listenApp.getLanguageString("login_premium_info").replace("#BRAND#", listenApp.getBrandName());
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(loginPremiumInfo);
                ((TextView) findViewById(R.id.txtPremiumAccount)).setText(listenApp.getLanguageString("login_premium_account"));
                ((TextView) findViewById(R.id.txtPremiumPremium)).setText(listenApp.getLanguageString("login_premium_premium"));
                ((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));

                // A saturation of 0 draws the premium icon in greyscale, while the account icon
                // above is tinted white.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                ((ImageView) findViewById(R.id.imgPremiumPremiumIcon)).setColorFilter(filter);

                // The premium layout is made visible only in this branch.
                findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);
            } else if(listenApp.initFeed.settingsItem.appIncentiveText != null && listenApp.initFeed.settingsItem.appIncentiveText.length() > 0) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.initFeed.settingsItem.appIncentiveText);
            } else if (isVowel(appName.charAt(0))) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info1").replace("#APP_NAME#", appName));
            } else {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info2").replace("#APP_NAME#", appName));
            }

            // skip button
            if (getIntent().getBooleanExtra("fromStation", false)) {
                // Opened from a station: skip is hidden and the heading shown;
                // onSkipButtonListener also just finishes in this case.
                com.renvolia.framework.utils.Log.d("LOG fromStation");
                findViewById(R.id.btnSkip).setVisibility(View.GONE);
                findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
                setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
            } else if (getIntent().getBooleanExtra("fromSettings", false) && !getIntent().hasExtra("incentiveText")) {
                // From settings this behaves like fromStation only without incentiveText; with it,
                // the flow falls through to the login type check below.
                com.renvolia.framework.utils.Log.d("LOG fromSettings");
                findViewById(R.id.btnSkip).setVisibility(View.GONE);
                findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
                setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
            } else {
                findViewById(R.id.lytHeading).setVisibility(View.GONE);
                // Here skip is hidden only when the login type is ENABLED; for any other type it
                // keeps the layout's visibility.
                if (listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED) {
                    com.renvolia.framework.utils.Log.d("appLoginType: enabled");
                    findViewById(R.id.btnSkip).setVisibility(View.GONE);
                    setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
                }
            }

            // language strings

            // button
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_continue_button", "access_suffix_button"));
            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(null);
            ((TextView) findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));
            ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_continue_button"));
            // The click listener sits on lytButton, the wrapper around the card, not on
            // btnContinue itself.
            findViewById(R.id.lytButton).setOnClickListener(onContinueButtonListener);

            // skip button
            ((Button) findViewById(R.id.btnSkip)).setText(listenApp.getLanguageString("login_skip_button"));

            // back button
            try {
                // Any exception while setting the back button's description is ignored.
                findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            } catch (Exception e) {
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
        // Re-runs the inherited action bar setup on each resume, not only on creation.
        onActionBarInit();
    }

    @Override
    public void onDestroy() {
        // Without a Chromecast connection, the preview message stops and paused on-demand audio
        // resumes unless audio preview is enabled; when connected, a pending preview login is
        // consumed by clearing the flag before restarting at the stored playlist index.
        try {
            if (listenApp != null) {
                if (!AimChromecast.getInstance().isConnected()) {
                    listenApp.stopAudioPreviewAudioMessage();
                    if (listenApp.isOnDemandPaused() && !listenApp.isAudioPreviewEnabled())
                        listenApp.pauseResumeOnDemand();
                } else {
                    if (listenApp.pendingAudioPreviewLogin) {
                        listenApp.pendingAudioPreviewLogin = false;
                        listenApp.restartAudibleOnDemand(listenApp.pendingAudioPreviewPlaylistIdx, !listenApp.isAudioPreviewEnabled());
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached even when the audio handling throws, because those exceptions are swallowed
        // above.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home clears the pending post-login station before finishing; true is returned for every
        // item, so no item reaches the superclass handler.
        if(item.getItemId() == android.R.id.home) {
            listenApp.postLoginStation = null;
            this.finish();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Unless opened from settings, the back key broadcasts the clear-activity-stack action;
        // the key is then still passed to super, which handles back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!getIntent().getBooleanExtra("fromSettings", false)) {
                Intent intent = new Intent();
                intent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
                sendBroadcast(intent);
            }
            listenApp.postLoginStation = null;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void tint() {
        // Replaces the inherited tint with a log call only, since super is not called.
        com.renvolia.framework.utils.Log.d("tint()");
    }

    //// override methods end

    ////
    //// listeners start

    public void onBackButtonListener(final View view) {
        // Finishes without clearing postLoginStation, unlike the home and back-key paths.
        finish();
    }

    public void onSkipButtonListener(final View view) {
        // The skip is recorded before navigating.
        AnalyticsManager.getInstance().sendEvent("login", "skipped", null, 0L);
        if(getIntent().getBooleanExtra("fromStation", false)) {
            finish();
        } else {
            // Outside the station flow, skip opens the main activity; REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one, then this screen finishes.
            Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);
            this.finish();
        }
    }

    private View.OnClickListener onContinueButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Log.d(TAG, "onContinueButtonListener()");

            // Looks the field up again, so the handler works even if onCreate skipped setup
            // because the framework was not initialised.
            edtEmail = findViewById(R.id.edtEmail);

            Log.d(TAG, "edtEmail: " + edtEmail);

            if(edtEmail != null) {
                if(edtEmail.length() == 0) {
                    Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_empty_warning"), Toast.LENGTH_SHORT).show();
                } else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
                    Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_valid_warning"), Toast.LENGTH_SHORT).show();
                } else {
                    startFeeds(edtEmail.getText().toString());
                }
            }
        }
    };

    /**
     * Text watcher for the email edit text to enable/disable the continue button
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // btnContinue is null until onCreate assigns it; the whole text must match, so
            // "name@mail" stays disabled until ".com" is typed.
            if (btnContinue != null) {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                } else {
                    btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // Only IME_ACTION_NEXT is consumed; other actions return false so the default editor
            // handling still runs.
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // A null view is passed because the continue handler never reads its argument.
                onContinueButtonListener.onClick(null);

                handled = true;
            }

            return handled;
        }
    };

    // listeners end

    @Override
    public void update(Observable observable, Object data) {
        // The superclass handles its own observables first; this method only reacts to the current
        // verify feed.
        super.update(observable, data);

        if (observable == verifyFeed) {

            Log.d(TAG, "observable == verifyFeed");

            try {

                // A non-Boolean result throws ClassCastException and a null one throws on
                // unboxing; both land in the catch and show the login error.
                Boolean verify = (Boolean) data;

                if (verify) {

                    // true opens LoginPasswordActivity and false opens AccountSetupActivity; this
                    // activity stays in the stack either way.
                    Intent intent = new Intent(thisActivity, LoginPasswordActivity.class);
                    // The email is the one sent with the verify request, so an edit made after
                    // Continue is not forwarded.
                    intent.putExtra("email", verifyEmail);
                    intent.putExtra("linkAlexa", linkAlexa);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(thisActivity, AccountSetupActivity.class);
                    intent.putExtra("email", verifyEmail);
                    intent.putExtra("linkAlexa", linkAlexa);
                    startActivity(intent);
                }

            } catch (Exception e) {

                Log.d(TAG, "Exception: " + e.getMessage());
                // Posted to the UI thread so the snackbar shows correctly whichever thread
                // delivers the update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(R.id.root), listenApp.getLanguageString("api_login_error"), Snackbar.LENGTH_LONG).show();
                    }
                });
            }

        }
    }

    /**
     * Stores the email before starting, so update can forward it; the observer is added before
     * startFeed so an early result is not missed.
     */
    private void startFeeds(String email) {
        Log.d(TAG, "startFeeds(" + email + ")");

        verifyEmail = email;
        verifyFeed = new VerifyFeed();
        verifyFeed.addObserver(thisActivity);
        verifyFeed.setUpdateInterval(-1);
        verifyFeed.setMaxLoadErrors(3);
        // The verify URL is built from the email by APIManager, once for the feed and again for
        // the log line below.
        verifyFeed.setUrl(APIManager.getVerifyUrl(email));

        Log.d(TAG, "verifyUrl: " + APIManager.getVerifyUrl(email));

        verifyFeed.startFeed();
    }

    private boolean isVowel(char ch) {
        // Only the ten ASCII vowels in either case count, so an accented first letter such as "É"
        // selects login_info2.
        return (("AEIOUaeiou").indexOf(ch) != -1);
    }
}
