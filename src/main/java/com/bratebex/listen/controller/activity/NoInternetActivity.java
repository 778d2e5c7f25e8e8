/*
 * Full-screen notice for a lost connection that also plays the application's connection-error
 * audio message. The text comes from the application's language strings, or from packaged string
 * resources when no application instance exists. The audio starts in onCreate and stops in
 * onDestroy, each only when the application instance is available. Exit, by button or back key,
 * clears frameworkInitialised, broadcasts the clear-activity-stack action and finishes.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

public class NoInternetActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_internet);

        TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-SemiBold.ttf");
        TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-Regular.ttf");

        TextView txtNoInternet = findViewById(R.id.txtNoInternet);
        Button btnExit = findViewById(R.id.btnExit);

        ListenMainApplication app = ListenMainApplication.getInstance();
        // Typefaces are applied only in this branch; the resource fallback keeps the layout's
        // fonts.
        if (app != null) {
            setTitle(app.getLanguageString("access_no_internet_page"));
            txtNoInternet.setText(app.getLanguageString("no_internet_info"));
            txtNoInternet.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            btnExit.setText(app.getLanguageString("no_internet_exit_button"));
            btnExit.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        } else {
            setTitle(R.string.access_no_internet_page);
            txtNoInternet.setText(R.string.no_internet_info);
            btnExit.setText(R.string.no_internet_exit_button);
        }

        // Audio starts only with an application instance; onDestroy makes the matching stop call
        // under the same check.
        if (app != null) {
            app.playConnectionErrorAudioMessage();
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

        // Stops the message however the screen closes, whether by exit, back key or the system.
        ListenMainApplication app = ListenMainApplication.getInstance();
        if (app != null) {
            app.stopConnectionErrorAudioMessage();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the exit handler, and the key is then still passed on to the
            // default handling.
            onExitButtonListener(null);
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onExitButtonListener(View v) {
        if (ListenMainApplication.getInstance() != null) {
            // Cleared so screens that check frameworkInitialised, as
            // LoginPasswordActivity.onCreate does, treat the framework as not set up.
            ListenMainApplication.getInstance().frameworkInitialised = false;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        sendBroadcast(broadcastIntent);

        finish();
    }

}
