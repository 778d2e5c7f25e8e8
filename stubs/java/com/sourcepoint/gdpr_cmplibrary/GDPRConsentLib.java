/*
 * Stand-in for Sourcepoint's GDPR consent library (gdpr_cmplibrary; not served by any registry).
 * Written from the app's calls only. It has no consent service: run() reports an error when the
 * account or property is not set, otherwise it hands the app a plain consent view (a message and
 * an Accept button) through onConsentUIReady; Accept reports onConsentUIFinished, then
 * onConsentReady with the consent, as the library does when the user accepts. A consent given
 * before for the same account and property is kept on the device and reported at once, with no
 * view.
 */
package com.sourcepoint.gdpr_cmplibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GDPRConsentLib {

    public interface OnConsentUIReadyCallback {
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException error);
    }

    private final ConsentLibBuilder builder;

    GDPRConsentLib(ConsentLibBuilder builder) {
        this.builder = builder;
    }

    public static ConsentLibBuilder newBuilder(Integer accountId, String property, Integer propertyId, String pmId, Context context) {
        return new ConsentLibBuilder(accountId, property, propertyId, pmId, context);
    }

    public void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.accountId == null || builder.accountId <= 0 || builder.propertyId == null || builder.propertyId <= 0) {
                    if (builder.onError != null) builder.onError.run(new ConsentLibException("No account or property set"));
                    return;
                }
                final SharedPreferences prefs = builder.context.getSharedPreferences("gdpr_cmplibrary", Context.MODE_PRIVATE);
                final String key = builder.accountId + ":" + builder.propertyId;
                if (prefs.contains(key)) {
                    if (builder.onConsentReady != null) builder.onConsentReady.run(new GDPRUserConsent(prefs.getString(key, null)));
                    return;
                }
                final LinearLayout view = new LinearLayout(builder.context);
                view.setOrientation(LinearLayout.VERTICAL);
                view.setBackgroundColor(0xFFFFFFFF);
                TextView message = new TextView(builder.context);
                message.setTextColor(0xFF000000);
                message.setText("We use your data to personalise content and adverts (" + builder.property + ").");
                view.addView(message);
                Button accept = new Button(builder.context);
                accept.setText("Accept");
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (builder.onConsentUIFinished != null) builder.onConsentUIFinished.run(view);
                        String consent = "accepted:" + key + (builder.authId != null ? ":" + builder.authId : "");
                        prefs.edit().putString(key, consent).apply();
                        if (builder.onConsentReady != null) builder.onConsentReady.run(new GDPRUserConsent(consent));
                    }
                });
                view.addView(accept);
                if (builder.onConsentUIReady != null) builder.onConsentUIReady.run(view);
            }
        });
    }
}
