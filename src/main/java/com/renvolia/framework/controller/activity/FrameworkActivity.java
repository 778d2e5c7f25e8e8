/*
 * Shared base for the app's activities. onCreate caches the application singleton, the activity
 * itself and a main-looper handler, so subclasses must call super.onCreate before using those
 * fields. Streaming start and stop pass straight to the application. Each start-up dialog helper
 * shows a one-button MessageDialogFragment tagged with an id. The click comes back through
 * onMessageDialogClick, which finishes the activity whatever the id.
 */
package com.renvolia.framework.controller.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the app's activities: the application, a main-thread handler, live stream start/stop,
 * and the dialogs for the framework start-up outcomes. Observes feeds; subclasses handle the
 * updates.
 */
public class FrameworkActivity extends AppCompatActivity implements Observer,
        MessageDialogFragment.MessageDialogListener {

    /**
     * Ids that travel through MessageDialogFragment and come back in onMessageDialogClick; only
     * DIALOG_FORCE_UPDATE gets extra handling, and any other id just finishes the activity.
     */
    private static final int DIALOG_EXIT = 1;
    private static final int DIALOG_FORCE_UPDATE = 2;

    /**
     * Null until onCreate has run, as are thisActivity and handler.
     */
    protected MainApplication app;
    protected FrameworkActivity thisActivity;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MainApplication.getInstance();
        thisActivity = this;
        // Bound to the main looper, so work posted from any thread runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Logs only the two class names; the data argument is ignored here.
        Log.d(getClass().getSimpleName() + " update(" + observable.getClass().getSimpleName() + ")");
    }

    protected void startStreaming() {
        app.startStreaming();
    }

    protected void stopStreaming() {
        app.stopStreaming();
    }

    protected void showNetworkErrorDialog() {
        showDialog(DIALOG_EXIT, "No connection", "Please check your internet connection and try again.", "OK");
    }

    protected void showTimeoutDialog() {
        showDialog(DIALOG_EXIT, "No response", "The service is not responding. Please try again later.", "OK");
    }

    protected void showDisabledDialog() {
        showDialog(DIALOG_EXIT, "Unavailable", "This app is not available at the moment.", "OK");
    }

    protected void showForceUpdateDialog() {
        showDialog(DIALOG_FORCE_UPDATE, "Update needed", "Please update the app to carry on listening.", "Update");
    }

    /**
     * Downloads the APK named by data's "url" through the system download manager, which offers it
     * for installing when done.
     */
    protected void downloadUpdatedApk(JSONObject data) {
        // A null data or a missing "url" key both give null, and the method then returns without
        // downloading anything.
        String url = data != null ? data.optString("url", null) : null;
        if (url == null) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The toast appears as soon as the request is queued; the download's progress and result
        // are not tracked here.
        Toast.makeText(this, "Downloading the update...", Toast.LENGTH_LONG).show();
    }

    /**
     * Passing null as the negative label gives a one-button dialog, and every dialog shares the
     * same fragment tag.
     */
    private void showDialog(int dialogId, String title, String message, String button) {
        MessageDialogFragment.newInstance(dialogId, title, message, button, null)
                .show(getSupportFragmentManager(), "message_dialog");
    }

    /**
     * Every framework dialog ends the activity; the update dialog first opens the app's store page.
     */
    @Override
    public void onMessageDialogClick(int dialogId, boolean positive) {
        // positive is not checked, because these dialogs have only the positive button.
        if (dialogId == DIALOG_FORCE_UPDATE) {
            try {
                // The market: uri opens this package's store listing; if no app handles it, the
                // exception is logged and the activity still finishes.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                Log.e("No store app: " + e.getMessage());
            }
        }
        finish();
    }
}
