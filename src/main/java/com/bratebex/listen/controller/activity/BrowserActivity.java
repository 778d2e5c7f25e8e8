package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.renvolia.framework.utils.Log;

/**
 * In-app web page (terms, privacy, station playlist and schedule). Extras: "url" (the page),
 * "title" (heading text), "showControls" (whether the play bar shows), "appTint" (heading in the
 * app colour) and "headerColor" (heading colour, used when appTint is not set).
 */
public class BrowserActivity extends ListenActivity {

    private WebView webBrowser;
    private ProgressBar prgLoading;

    private boolean appTint = false;
    private int headerColor = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BRO onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        if (app == null || !app.frameworkInitialised)
            return;
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        Bundle extras = getIntent().getExtras();
        String url = null;
        String title = null;
        boolean showControls = true;
        if (extras != null) {
            url = extras.getString("url");
            title = extras.getString("title");
            showControls = extras.getBoolean("showControls", true);
            appTint = extras.getBoolean("appTint", false);
            headerColor = extras.getInt("headerColor", listenApp.getAppColor());
        } else {
            headerColor = listenApp.getAppColor();
        }
        Log.d("BRO url: " + url);

        setTitle(title);
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
        findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString("access_misc_close_button", "access_suffix_button"));

        // The play bar is part of this screen only when the caller asks for it.
        View controls = findViewById(R.id.lytControls);
        if (controls != null)
            controls.setVisibility(showControls ? View.VISIBLE : View.GONE);

        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
        webBrowser = (WebView) findViewById(R.id.webBrowser);
        WebSettings webSettings = webBrowser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                prgLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                prgLoading.setVisibility(View.GONE);
            }
        });

        if (url != null)
            webBrowser.loadUrl(url);
    }

    @Override
    protected void tint() {
        super.tint();

        // appTint takes the app colour; otherwise the caller's header colour is used.
        findViewById(R.id.lytHeader).setBackgroundColor(appTint ? listenApp.getAppColor() : headerColor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the pages visited here before it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webBrowser != null && webBrowser.canGoBack()) {
            webBrowser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onCloseButtonListener(View v) {
        finish();
    }

    @Override
    public void onDestroy() {
        if (webBrowser != null) {
            webBrowser.stopLoading();
            webBrowser.destroy();
            webBrowser = null;
        }
        super.onDestroy();
    }
}
