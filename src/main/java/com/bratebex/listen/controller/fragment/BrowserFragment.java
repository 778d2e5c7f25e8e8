/*
 * Shows a web page in a WebView and tracks the address currently shown. setUrl and setTitle write
 * into the arguments bundle when there is one, so onCreate can restore both after recreation.
 * onCreateView turns on JavaScript and DOM storage, loads the URL, and lets the page client update
 * the tracked address and a progress bar. onResume puts the title in the toolbar, and
 * onDestroyView stops and destroys the WebView.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratebex.listen.R;
import com.renvolia.framework.utils.Log;

/**
 * Web page shown inside the main screen (web and login deep links, login redirect, privacy link).
 * The address of the page last shown is kept so the toolbar's "open in browser" item can hand it
 * to an external browser.
 */
public class BrowserFragment extends ListenFragment {

    /**
     * Static, so it is shared by every instance and holds the page any browser fragment touched
     * last, even after that fragment is gone.
     */
    private static String currentWebsiteURL = null;

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private String url = null;
    private String title = null;

    private WebView webBrowser;
    private ProgressBar prgLoading;

    public static BrowserFragment newInstance() {
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static String getCurrentWebsiteURL() {
        return currentWebsiteURL;
    }

    public void setUrl(String url) {
        // Without an arguments bundle the value is kept only in the field and is lost when the
        // fragment is recreated.
        this.url = url;
        if (getArguments() != null)
            getArguments().putString(ARG_URL, url);
    }

    public void setTitle(String title) {
        this.title = title;
        if (getArguments() != null)
            getArguments().putString(ARG_TITLE, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The field's value is the default, so a key missing from the bundle keeps what a
            // setter stored.
            url = args.getString(ARG_URL, url);
            title = args.getString(ARG_TITLE, title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRO onCreateView() url: " + url);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser, container, false);

        prgLoading = rootView.findViewById(R.id.prgLoading);
        webBrowser = rootView.findViewById(R.id.webBrowser);

        WebSettings webSettings = webBrowser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                super.onPageStarted(view, pageUrl, favicon);
                // Updated both when loading starts and when it finishes, so redirects show up in
                // the tracked address before the page is done.
                currentWebsiteURL = pageUrl;
                prgLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                currentWebsiteURL = pageUrl;
                prgLoading.setVisibility(View.GONE);
            }
        });

        // Set before loading so the getter returns the requested address even before onPageStarted
        // fires; it becomes null when no URL was given.
        currentWebsiteURL = url;
        if (url != null)
            webBrowser.loadUrl(url);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (title != null)
            updateToolbarText(title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopped and destroyed with the view, and the field cleared so the fragment holds no
        // destroyed WebView.
        if (webBrowser != null) {
            webBrowser.stopLoading();
            webBrowser.destroy();
            webBrowser = null;
        }
    }
}
