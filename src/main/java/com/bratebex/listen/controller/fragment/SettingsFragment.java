/*
 * Builds the settings screen once per view from language strings and stored settings, and wires
 * each control to a listener. updateAccountButtons and updatePremiumButtons redraw the account and
 * premium sections; they run at view creation, on every resume and after each Alexa link result.
 * The autoplay and high-quality switches write straight to app.settings and save it. The e-mail
 * switches instead start a request on settingsFeed, and update shows a toast when that feed
 * notifies. While resumed, the fragment is the Alexa account manager's listener, and its
 * alexaLinked flag drives the Alexa button.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.BrowserActivity;
import com.bratebex.listen.controller.activity.CarModeActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.SettingsRegionStationsAdapter;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.SettingsFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.OnAlexaAppToAppListener;
import com.renvolia.bauernielsen.BauerNielsen;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Settings page: account (log in / out, Alexa link), premium, e-mail preferences, audio options,
 * the region of each station that has several, sleep timer and car mode, legal pages, rating and
 * version. MainActivity calls updateAccountButtons/updatePremiumButtons after a login change.
 */
public class SettingsFragment extends ListenFragment implements Observer, OnAlexaAppToAppListener {

    /**
     * This is the inflated root itself, so the layout's root must be a ScrollView or the cast in
     * onCreateView fails; scrollToTop uses it.
     */
    private ScrollView scrSettings;
    /**
     * Both e-mail switches are kept as fields because updateAccountButtons re-syncs them and the
     * e-mail listener reads both states on every change.
     */
    private Switch swtNewsletter;
    private Switch swtSpam;

    /**
     * One feed object serves every save: each change stops the previous request and sets a new URL
     * before starting again.
     */
    private SettingsFeed settingsFeed = new SettingsFeed();

    /**
     * Stations with more than one location, cleared and refilled in each onCreateView before the
     * adapter is built from them.
     */
    private ArrayList<StationItem> regionStations = new ArrayList<>();
    private SettingsRegionStationsAdapter regionStationsAdapter;

    /**
     * Starts false for each new fragment and changes only in the Alexa callbacks, so the button
     * offers linking until a link result arrives.
     */
    private boolean alexaLinked = false;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static SettingsFragment instance;
    /**
     * Null while no settings view exists.
     */
    public static SettingsFragment getInstance() { return instance; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        scrSettings = (ScrollView) rootView;

        // Account
        setText(R.id.txtAccountTitle, "settings_account_title");
        // The listener is attached once here; visibility, label and enabled state are decided in
        // updateAccountButtons.
        rootView.findViewById(R.id.btnAlexa).setOnClickListener(onAlexaButtonListener);

        // E-mail preferences
        setText(R.id.txtEmailTitle, "settings_email_title");
        swtNewsletter = rootView.findViewById(R.id.swtNewsletter);
        swtNewsletter.setText(app.getLanguageString("settings_weekly_newsletter_title"));
        swtSpam = rootView.findViewById(R.id.swtSpam);
        swtSpam.setText(app.getLanguageString("settings_spam_title"));

        // Audio: autoplay is on unless the setting holds 0.
        setText(R.id.txtAudioTitle, "settings_audio_title");
        Switch swtAutoplay = rootView.findViewById(R.id.swtAutoplay);
        swtAutoplay.setText(app.getLanguageString("settings_audio_auto_play"));
        // No stored key gives checked; a stored 0 gives unchecked; 1 or any other non-zero value
        // gives checked.
        swtAutoplay.setChecked(!app.settings.contains("autoplay") || app.settings.getInt("autoplay") != 0);
        swtAutoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as an int 1 or 0, matching the read above, which treats only 0 as off.
                app.settings.set("autoplay", isChecked ? 1 : 0);
                app.settings.save();
            }
        });
        Switch swtHqOnMobile = rootView.findViewById(R.id.swtHqOnMobile);
        swtHqOnMobile.setText(app.getLanguageString("settings_audio_hq_on_mobile"));
        // Hidden when the init feed's hqOptions is false, but the stored value is still read and
        // applied to the hidden switch.
        swtHqOnMobile.setVisibility(app.initFeed.settingsItem.hqOptions ? View.VISIBLE : View.GONE);
        // Off unless the key exists and holds true; unlike autoplay, this setting is stored as a
        // boolean.
        swtHqOnMobile.setChecked(app.settings.contains("hqOnMobile") && app.settings.getBoolean("hqOnMobile"));
        swtHqOnMobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.settings.set("hqOnMobile", isChecked);
                app.settings.save();
            }
        });

        // Regions: stations that have several locations
        regionStations.clear();
        // For example, if the init feed has three stations and one has several locations, the list
        // gets one row and the region section shows; with none, lytRegion is gone but the adapter
        // is still built on the empty list.
        for (StationItem station : app.initFeed.getStations()) {
            if (station.hasMultipleLocations())
                regionStations.add(station);
        }
        rootView.findViewById(R.id.lytRegion).setVisibility(regionStations.size() > 0 ? View.VISIBLE : View.GONE);
        setText(R.id.txtRegionTitle, "settings_region_title");
        setText(R.id.txtRegionInfo, "settings_region_info");
        RecyclerView recRegionStations = rootView.findViewById(R.id.recRegionStations);
        recRegionStations.setLayoutManager(new LinearLayoutManager(app));
        // Nested scrolling is off so the rows scroll with the outer ScrollView instead of on their
        // own.
        recRegionStations.setNestedScrollingEnabled(false);
        regionStationsAdapter = new SettingsRegionStationsAdapter(regionStations);
        regionStationsAdapter.setStationButtonListener(onRegionStationButtonListener);
        recRegionStations.setAdapter(regionStationsAdapter);

        // Device options
        setText(R.id.txtDeviceTitle, "settings_device_options_title");
        // setText returns the TextView, so the click listener can be chained onto it.
        setText(R.id.txtSleepTimer, "settings_sleep_timer").setOnClickListener(onSleepTimerButtonListener);
        setText(R.id.txtCarMode, "settings_car_mode").setOnClickListener(onCarModeButtonListener);

        // Legal
        setText(R.id.txtLegalTitle, "settings_legal_title");
        setText(R.id.txtPrivacy, "settings_legal_privacy").setOnClickListener(onPrivacyButtonListener);
        setText(R.id.txtTerms, "settings_legal_terms").setOnClickListener(onTermsButtonListener);
        TextView txtNielsen = setText(R.id.txtNielsen, "settings_general_nielsen");
        txtNielsen.setOnClickListener(onNielsenButtonListener);
        // The Nielsen row shows only when an opt-out URL exists; openPage also returns on a null
        // URL.
        txtNielsen.setVisibility(BauerNielsen.getInstance(null).getOptOutUrl() != null ? View.VISIBLE : View.GONE);

        // General
        setText(R.id.txtRate, "settings_general_rate").setOnClickListener(onRateButtonListener);
        // Stays empty if the package lookup throws, and the label then shows only the version
        // title and a trailing space.
        String version = "";
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        ((TextView) rootView.findViewById(R.id.txtVersion)).setText(app.getLanguageString("settings_general_version") + " " + version);

        // Must stay after swtNewsletter and swtSpam are found, because updateAccountButtons calls
        // methods on both switches.
        updateAccountButtons();
        updatePremiumButtons();

        instance = this;
        return rootView;
    }

    /**
     * Finds a TextView in rootView and gives it the language string for the key; only valid once
     * rootView is inflated and the id is in the layout.
     */
    private TextView setText(int id, String languageKey) {
        TextView textView = rootView.findViewById(id);
        textView.setText(app.getLanguageString(languageKey));
        return textView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops observing and stops any pending save, so a request that finishes after the view is
        // gone brings no toast.
        settingsFeed.deleteObserver(this);
        settingsFeed.stopFeed();
        // Cleared only if it is still this fragment, so an older view's teardown leaves a newer
        // fragment registered.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listener cleared, Alexa results that arrive while paused reach no fragment;
        // onResume redraws the buttons anyway.
        AlexaAccountManager.getInstance().setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before init starts, so results from that check reach this fragment.
        AlexaAccountManager.getInstance().setListener(this);
        // The stored Alexa link is checked again in the background, as it makes network calls.
        if (app.isUserLoggedIn() && app.settings.contains("alexa_refresh_token")) {
            // init runs off the UI thread; its outcome comes back through the Alexa callbacks,
            // which hop to the UI thread in showAlexaResult.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlexaAccountManager.getInstance().init();
                }
            }).start();
        }

        // A region picked in RegionActivity shows on return.
        regionStationsAdapter.notifyDataSetChanged();
        // Login or premium state may have changed while another activity was on top, so both
        // sections are redrawn on every resume.
        updateAccountButtons();
        updatePremiumButtons();
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        // Null before onCreateView, in which case nothing scrolls.
        if (scrSettings != null)
            scrSettings.smoothScrollTo(0, 0);
    }

    // ----------
    // ACCOUNT
    // ----------

    public void updateAccountButtons() {
        // Returns while no view exists, so callers may call it at any time and nothing happens
        // until onCreateView.
        if (rootView == null)
            return;

        boolean loggedIn = app.isUserLoggedIn();

        // The whole section is hidden when login is disabled, but its label, button text and
        // listener are still set below.
        rootView.findViewById(R.id.lytAccount).setVisibility(app.isLoginEnabled() ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.txtAccount)).setText(app.getLanguageString(loggedIn ? "settings_account" : "settings_account_login"));
        Button btnAccount = rootView.findViewById(R.id.btnAccount);
        btnAccount.setText(app.getLanguageString(loggedIn ? "settings_logout_button" : "settings_login_button"));
        // The same button logs in or out, so its listener is swapped together with its label.
        btnAccount.setOnClickListener(loggedIn ? onLogoutButtonListener : onLoginButtonListener);

        // Alexa linking needs an account and the skill's configuration.
        Button btnAlexa = rootView.findViewById(R.id.btnAlexa);
        // Needs both a logged-in user and a skillId in the global config for the base app id; a
        // logged-in user without that value sees no button.
        btnAlexa.setVisibility(loggedIn && app.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "skillId") ? View.VISIBLE : View.GONE);
        btnAlexa.setText(app.getLanguageString(alexaLinked ? "settings_button_account_alexa_is_linked" : "settings_button_account_alexa_link"));
        // Once linked, the button shows the linked text and stays disabled; a failure resets the
        // flag and enables it again.
        btnAlexa.setEnabled(!alexaLinked);

        // E-mail preferences belong to the account.
        rootView.findViewById(R.id.lytEmail).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Listeners are detached before setChecked so loading values from the init feed does not
        // fire onEmailPreferenceListener and send a save; they are reattached once the values are
        // in place.
        swtNewsletter.setOnCheckedChangeListener(null);
        swtSpam.setOnCheckedChangeListener(null);
        swtNewsletter.setChecked(app.initFeed.settingsItem.newsletter);
        swtSpam.setChecked(app.initFeed.settingsItem.spam);
        swtNewsletter.setOnCheckedChangeListener(onEmailPreferenceListener);
        swtSpam.setOnCheckedChangeListener(onEmailPreferenceListener);
    }

    public void updatePremiumButtons() {
        if (rootView == null)
            return;

        // The section shows only when the app is premium, though its text and button are filled in
        // either way.
        rootView.findViewById(R.id.lytPremium).setVisibility(app.isAppPremium() ? View.VISIBLE : View.GONE);

        TextView txtPremiumInfo = rootView.findViewById(R.id.txtPremiumInfo);
        Button btnPremium = rootView.findViewById(R.id.btnPremium);
        if (app.isUserPremium()) {
            txtPremiumInfo.setText(app.getLanguageString("settings_premium_info2"));
            // A subscription bought in the app store is managed there; any other is managed where
            // it was bought.
            PremiumStatusItem status = app.initFeed.getUserPremiumStatus();
            // The constant goes first, so a null paymentSource simply fails the check and falls to
            // the else branch.
            if (status != null && "play_store".equals(status.paymentSource)) {
                btnPremium.setVisibility(View.VISIBLE);
                btnPremium.setText(app.getLanguageString("settings_premium_subscription"));
                btnPremium.setOnClickListener(onManageSubscriptionButtonListener);
            } else {
                btnPremium.setVisibility(View.GONE);
                // Replaces the premium_info2 text set above, so a user who pays elsewhere sees
                // only the other-subscription text.
                txtPremiumInfo.setText(app.getLanguageString("settings_premium_subscription_other"));
            }
        } else {
            // Non-premium users get the info text and a button that opens the premium dialog; only
            // this branch sets the content description.
            txtPremiumInfo.setText(app.getLanguageString("settings_premium_info1"));
            btnPremium.setVisibility(View.VISIBLE);
            btnPremium.setText(app.getLanguageString("settings_premium_subscription"));
            btnPremium.setContentDescription(app.getLanguageString("access_settings_premium_button"));
            btnPremium.setOnClickListener(onPremiumButtonListener);
        }
    }

    // ----------
    // LISTENERS
    // ----------

    public View.OnClickListener onLoginButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // Started for a result under LOGIN_ACTIVITY_ID; the extra marks the settings screen as
            // the origin.
            intent.putExtra("fromSettings", true);
            startActivityForResult(intent, ListenActivity.LOGIN_ACTIVITY_ID);
        }
    };

    public View.OnClickListener onLogoutButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Logout happens only after the user confirms; cancel closes the dialog and changes
            // nothing.
            new AlertDialog.Builder(getActivity())
                    .setTitle(app.getLanguageString("settings_logout_dialog_title"))
                    .setMessage(app.getLanguageString("settings_logout_dialog_message"))
                    .setPositiveButton(app.getLanguageString("settings_logout_button"), (dialog, which) -> {
                        // Skipped when the fragment has no parent activity.
                        if (parentActivity != null)
                            ((MainActivity) parentActivity).logout();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    };

    public View.OnClickListener onAlexaButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The outcome of linking comes back through the onAlexaLink callbacks, which this
            // fragment receives only while resumed.
            startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(getActivity()));
        }
    };

    public View.OnClickListener onPremiumButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            showPremiumDialog(0);
        }
    };

    public View.OnClickListener onManageSubscriptionButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Opens the store's subscription page for this package; any exception, such as no
                // app handling the view intent, is swallowed and the tap does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + app.getPackageName())));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Newsletter covers the brand's and the group's news; the other switch covers partners'.
     */
    public CompoundButton.OnCheckedChangeListener onEmailPreferenceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads both switches rather than only the one that changed, so each request carries
            // the full pair of choices.
            boolean newsletter = swtNewsletter.isChecked();
            boolean spam = swtSpam.isChecked();

            // Stopping first means a second quick toggle replaces the earlier request instead of
            // running alongside it.
            settingsFeed.stopFeed();
            // java.util.Observable does not add an observer twice, so re-adding on each toggle
            // leaves a single registration; update removes it after the first notification.
            settingsFeed.addObserver(SettingsFragment.this);
            settingsFeed.setUpdateInterval(-1);
            settingsFeed.setMaxLoadErrors(1);
            // The URL is built from the user id and both flags, with the newsletter value passed
            // for two parameters.
            settingsFeed.setUrl(APIManager.getSettingsSaveUrl(app.getUserId_2(), newsletter, newsletter, spam));
            settingsFeed.startFeed();

            // The local copy changes at once, before the server answers, so updateAccountButtons
            // shows the new choices even if the save fails.
            app.initFeed.settingsItem.newsletter = newsletter;
            app.initFeed.settingsItem.spam = spam;
        }
    };

    public View.OnClickListener onRegionStationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Skipped when the fragment has no parent activity.
            if (parentActivity != null)
                parentActivity.startRegionActivity((StationItem) v.getTag(), true);
        }
    };

    public View.OnClickListener onSleepTimerButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (parentActivity != null)
                parentActivity.startSleepTimerActivity();
        }
    };

    public View.OnClickListener onCarModeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), CarModeActivity.class));
        }
    };

    public View.OnClickListener onPrivacyButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            openPage(app.getPrivacyUrl(), app.getLanguageString("settings_account_privacy"));
        }
    };

    public View.OnClickListener onTermsButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            openPage(app.getTermsUrl(), app.getLanguageString("settings_account_terms"));
        }
    };

    public View.OnClickListener onNielsenButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            openPage(BauerNielsen.getInstance(null).getOptOutUrl(), app.getLanguageString("settings_general_nielsen"));
        }
    };

    /**
     * A null URL does nothing; otherwise the page opens in BrowserActivity with the given title,
     * no browser controls and the app tint.
     */
    private void openPage(String url, String title) {
        if (url == null)
            return;
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("showControls", false);
        intent.putExtra("title", title);
        intent.putExtra("appTint", true);
        startActivity(intent);
    }

    public View.OnClickListener onRateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            app.rateThisApp(getActivity());
        }
    };

    // ----------
    // OBSERVABLE
    // ----------

    @Override
    public void update(Observable observable, Object data) {
        // Only settingsFeed is observed, and the fragment unregisters on the first notification,
        // so each save shows at most one toast.
        if (observable == settingsFeed) {
            settingsFeed.deleteObserver(this);
            // With no activity, as after detachment, the toast is skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), app.getLanguageString("settings_saved"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    // ----------
    // ALEXA
    // ----------

    @Override
    public void onAlexaLinkLoading() {
    }

    @Override
    public void onAlexaLinkSuccess() {
        // Set before the redraw so updateAccountButtons shows the linked label and disables the
        // button.
        alexaLinked = true;
        showAlexaResult("alexa_account_linking_success");
    }

    @Override
    public void onAlexaLinkFailure(Exception e) {
        Log.e("ALX onAlexaLinkFailure(" + e.getMessage() + ")");
        // Reset so the button offers linking again; the redraw shows no toast.
        alexaLinked = false;
        showAlexaResult(null);
    }

    /**
     * The Alexa callbacks may arrive off the UI thread, so the redraw is posted to the activity's
     * UI thread; a null key redraws without a toast.
     */
    private void showAlexaResult(final String messageKey) {
        // With no activity nothing is redrawn here, and the next onResume brings the buttons up to
        // date.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAccountButtons();
                if (messageKey != null)
                    Toast.makeText(getActivity(), app.getLanguageString(messageKey), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
