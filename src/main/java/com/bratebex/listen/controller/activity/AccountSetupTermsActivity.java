package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SettingsFeed;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Final registration step. The user accepts the terms, the account is posted, settings are saved,
 * the init feed is reloaded and a hidden web view is loaded. Only then does the success screen
 * open.
 */
public class AccountSetupTermsActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener {

    private ProgressDialogFragment	loadingDialog;
    private InitFeed registerFeed = new InitFeed();
    private SettingsFeed settingsFeed = new SettingsFeed();

    private String			email = null;
    private String			name = null;
    private String			password = null;
    private String			gender = null;
    private String			age = null;
    private String			termsUrl = null;
    private String			privacyUrl = null;
    private Boolean 	linkAlexa = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setup_terms);

        // Stops before touching listenApp if the framework is not ready, leaving the views
        // unpopulated.
        if ((app == null) || !app.frameworkInitialised) return;

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_account_setup_terms_page"));
        AnalyticsManager.getInstance().sendPageView("/login/register/consent/");

        // Values come from the previous setup screen. getExtras() is null when the intent carries
        // none, so this screen needs them present.
        Bundle extras = getIntent().getExtras();
        email = extras.getString("email");
        name = extras.getString("name");
        password = extras.getString("password");
        gender = extras.getString("gender");
        age = extras.getString("age");

        TextView infoText = (TextView) findViewById(R.id.txtAccountSetupTermsInfo);
        String message = listenApp.getLanguageString("account_setup_terms_info");
        try {
            // If a URL lookup throws, its placeholder stays in the text and the matching field
            // stays null.
            message = message.replace("#TERMS_URL#", (termsUrl = listenApp.getTermsUrl()));
            message = message.replace("#PRIVACY_URL#", (privacyUrl = listenApp.getPrivacyUrl()));
        } catch (Exception ignore) {}
        infoText.setText(Html.fromHtml(message));
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence currentText = infoText.getText();
        // Each URLSpan is swapped for a LinkClick so links open in BrowserActivity. Positions are
        // read from spannableText because strBuilder's spans have been cleared.
        if (currentText instanceof Spannable) {
            int end = currentText.length();
            Spannable spannableText = (Spannable) infoText.getText();
            URLSpan[] urls = spannableText.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(currentText);
            // This removes every span, including Html formatting, so only the link spans added
            // below survive.
            strBuilder.clearSpans();

            for (URLSpan span : urls) {
                LinkClick click = new LinkClick(span.getURL());
                strBuilder.setSpan(click, spannableText.getSpanStart(span), spannableText.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            infoText.setText(strBuilder);
        }

        ((TextView)findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("account_setup_terms_header"));
        ((CheckBox)findViewById(R.id.chkAgree)).setText(listenApp.getLanguageString("account_setup_terms_agree_button"));
        Button registerButton = (Button) findViewById(R.id.btnCreateAccount);
        registerButton.setText(listenApp.getLanguageString("account_setup_terms_register_button"));
        registerButton.setTextColor(listenApp.getAppColor());

        // This is only used once the hidden web view has loaded.
        linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);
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
        // initFeed is shared app-wide, so this activity must detach or it would keep getting
        // updates after it is destroyed.
        listenApp.initFeed.deleteObserver(thisActivity);
    }

    /*
     * Button Listeners
     */
    public void onBackButtonListener(final View v) {
        finish();
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        Button createAccountButton = (Button) findViewById(R.id.btnCreateAccount);
        if (checked) {
            // To enable
            createAccountButton.setEnabled(true);
        } else {
            // To disable
            createAccountButton.setEnabled(false);
        }
    }

    public void onCreateAccountButtonListener(final View v) {
        if (v.isEnabled()) {
            // Without a password nothing is sent and no dialog is shown.
            if (password != null) {
                // create a progress dialog
                loadingDialog = new ProgressDialogFragment();
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

                RequestBody requestBody = new FormBody.Builder()
                        .add("fullname", name)
                        .add("email", email)
                        .add("gender", gender)
                        .add("age", age)
                        .add("password", password)
                        .add("appid", APIManager.getAppId())
                        .build();

                startRegisterFeed(APIManager.getRegisterUrl(), requestBody);
            }
        } else {
            String message = listenApp.getLanguageString("account_setup_terms_warning");
            Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
    /*
     * App Data Feed Observable
     */

    @Override
    public void update(final Observable observable, final Object arg) {
        // Registration is a chain: registerFeed, then settingsFeed, then initFeed. Each handler
        // detaches from its feed so one load cannot trigger its step twice.
        super.update(observable, arg);

        if (observable == registerFeed) {
            Log.d("REG observable == registerFeed");
            registerFeed.stopFeed();
            registerFeed.deleteObservers();

            if (registerFeed.error) {
                // Toast and dialog are posted to the UI thread because update may arrive from the
                // feed's thread.
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // update user id
                app.settings.set("userIdv9", registerFeed.getUserId());
                app.settings.save();
                AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
                RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());

                // Save current settings to init feed
                String settingsUrl = APIManager.getSettingsSaveUrl(registerFeed.getUserId(), true, true, true);
                Log.d("REG settingsUrl: " + settingsUrl);
                settingsFeed.setUrl(settingsUrl);
                // Same single-request setup as registerFeed and initFeed.
                settingsFeed.setUpdateInterval(-1);
                settingsFeed.setMaxLoadErrors(0);
                settingsFeed.addObserver(this);
                settingsFeed.startFeed();
            }
        } else if (observable == settingsFeed) {
            settingsFeed.deleteObserver(this);

            // After settings have been saved, load init feed
            startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));
        } else if (observable == listenApp.initFeed) {
            Log.d("REG observable == listenApp.initFeed");
            thisActivity.runOnUiThread(new Runnable() {
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0);
            listenApp.initFeed.deleteObserver(this);

            // The success screen follows in onHiddenWebViewLoaded, not here.
            loadHiddenWebView();
        }
    }

    private void startRegisterFeed(final String address, final RequestBody requestBody) {
        // Stops any earlier request before reconfiguring, so a repeat tap restarts registration.
        registerFeed.stopFeed();

        registerFeed.addObserver(thisActivity);
        registerFeed.setUpdateInterval(-1);
        registerFeed.setMaxLoadErrors(0);
        registerFeed.setUrl(address);
        registerFeed.setPostData(requestBody);
        registerFeed.startFeed();
    }

    private void startInitFeed(final String address) {
        Log.d("REG startInitFeed()");
        // This feed is shared, so stopping it also cancels a load begun elsewhere.
        listenApp.initFeed.stopFeed();

        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(address);
        listenApp.initFeed.startFeed();
    }

    @Override
    public void onHiddenWebViewLoaded() {
        Log.d("AUTH onHiddenWebViewLoaded()");
        Intent intent = new Intent(thisActivity, SuccessActivity.class);
        intent.putExtra("successInfo", listenApp.getLanguageString("success_account_created_info"));
        startActivity(intent);

        // Started after the success screen so the Alexa intent opens on top of it.
        if (linkAlexa) {
            Intent intentOC = AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this);
            startActivity(intentOC);
        }

        // Let the station manager know whether next feed load should use HQ stream urls
        try {
            boolean defaultHQ = StationManager.getInstance().isHq();
            Log.d("HQ/LQ: HQ: " + defaultHQ);

            if (listenApp.currentStation != null) {
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name"))); // Needed to update HQ/LQ URLs
                if (listenApp.isPlaying()) {
                    stopStreaming();
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), defaultHQ, true);
                    startStreaming();
                }
                else {
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), defaultHQ, true);
                }
            }
        }
        catch (Exception ignore) {}
    }

    @Override
    public void onCancel(final DialogFragment dialog) {
        // Callback when the Cancel button is pressed
        registerFeed.stopFeed();
        registerFeed.deleteObservers();
        settingsFeed.stopFeed();
        settingsFeed.deleteObserver(this);
        listenApp.initFeed.deleteObserver(this);
        listenApp.initFeed.stopFeed();
        loadingDialog.dismiss();
    }

    private class LinkClick extends ClickableSpan {
        private String mUrl;

        LinkClick(String url) {
            mUrl = url;
        }

        public void onClick(View widget) {
            Intent intent = new Intent(thisActivity, BrowserActivity.class);
            intent.putExtra("url", mUrl);
            intent.putExtra("showControls", false);

            // Exact match against termsUrl. Every other link gets the privacy title.
            if (mUrl.equals(termsUrl)) {
                intent.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
            } else {
                intent.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
            }

            intent.putExtra("appTint", true);
            startActivity(intent);
        }
    }

    @Override
    protected void tint() {
        Log.d("tint()");
    }

}
