/*
 * A common base for the app's screens. It looks up the application singleton in onCreate,
 * registers with the app and the Chromecast wrapper as an audio listener while resumed, and keeps
 * the hosting activity only between onAttach and onDetach. Navigation, toolbar, station-change and
 * premium-dialog requests are passed on to that activity and do nothing while the fragment is
 * detached. Subclasses override audioEventReceived and use the color, scroll and login-change
 * helpers. A login snapshot is taken in onCreate and onPause, and isLoggedInStateChangedSincePause
 * compares it with the current settings.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

public class ListenFragment extends AimFragment implements AudioEventListener {

    protected ListenMainApplication app;
    protected Context appContext;
    protected Handler handler;

    protected ViewGroup rootView = null;
    protected ListenActivity parentActivity = null;

    /**
     * Snapshot of whether app.settings holds the "userIdv9" key. It is taken in onCreate and
     * onPause, and isLoggedInStateChangedSincePause compares against it and then refreshes it.
     */
    protected boolean loggedIn = false;

    /**
     * An empty arguments Bundle is attached so subclasses and callers can add arguments later
     * without a null check.
     */
    public static ListenFragment newInstance() {
        ListenFragment fragment = new ListenFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything set here stays null if the application singleton or its context is missing,
        // so later code that guards on app != null becomes a no-op.
        app = ListenMainApplication.getInstance();
        if (app != null && app.getApplicationContext() != null) {
            appContext = app.getApplicationContext();
            handler = app.handler;

            loggedIn = app.settings.contains("userIdv9");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only app, appContext and rootView are cleared here. parentActivity is cleared separately
        // in onDetach.
        app = null;
        appContext = null;

        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause, together with re-registering in onResume, keeps this fragment
        // from getting audio events while it is off screen.
        if (app != null) {
            app.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);

            loggedIn = app.settings.contains("userIdv9");
        }
    }

    @Override
    public void onResume() {
        // Listeners are added before super.onResume, so they are already in place when subclass
        // onResume code runs after its own super call.
        if (app != null ) {
            app.addAudioEventListener(this);
            AimChromecast.getInstance().addAudioEventListener(this);
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment becomes visible while it is already resumed, onResume runs again so
        // the audio listeners are registered for the now-visible page.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is cast to ListenActivity here, and the helpers below narrow it
        // further to MainActivity.
        parentActivity = (ListenActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    //----------------------------------------------------------
    // Parent activity helpers
    //----------------------------------------------------------

    protected void addFragmentOnTop(Fragment fragment, boolean addToBackStack) {
        // Each helper below follows the same pattern: it forwards to the host activity only while
        // attached and silently does nothing otherwise.
        if (parentActivity != null) {
            ((MainActivity) parentActivity).addFragmentOnTop(fragment, addToBackStack);
        }
    }

    protected void addFragmentOnTopWithFade(Fragment fragment, boolean addToBackStack) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).addFragmentOnTopWithFade(fragment, addToBackStack);
        }
    }
    protected void addFragmentOnTopShow(Fragment fragment, ImageView imgCover) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).addFragmentOnTopShow(fragment, imgCover);
        }
    }

    protected void closeFragment() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).closeFragmentOnTop();
        }
    }

    protected void updateNowPlaying() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).updateNowPlaying();
        }
    }

    protected void startLaterAddedAnim() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).startLaterAddedAnim();
        }
    }

    protected void handleDeepLink(DeepLink deepLink) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).handleDeepLink(deepLink);
        }
    }

    protected void updateToolbarText(String text) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).updateToolbarText(text);
        }
    }

    public void switchToBrand(String stationBrandCode){
            if (parentActivity != null){
                // The brand screen is pushed on top without being added to the back stack.
                addFragmentOnTop(BrandFragment.newInstance(stationBrandCode), false);
              
            }
    }

    public void showPremiumDialog(int dialogType) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(dialogType);
        }
    }
    public void showPremiumDialog(int dialogType, StationListItem station) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(dialogType, station);
        }
    }
    public void showPremiumDialog(int dialogType, ShowItem show) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(dialogType, show);
        }
    }
    //----------------------------------------------------------
    // Utility
    //----------------------------------------------------------

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {

    }

    /**
     * The color goes through HSV and only the value (brightness) is scaled, so hue and saturation
     * stay the same. For example, a value of 0.5 becomes 0.4.
     */
    protected int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected int lightenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A value of 0.5 becomes 0.6. A value of 0.9 becomes 1.08, which Color.HSVToColor pins to
        // 1.0, so colors that are already bright barely change.
        hsv[2] *= 1.2f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected void changeStation(StationItem targetStation, boolean autoPlay) {
        if (parentActivity != null) {
            parentActivity.changeStation(targetStation, autoPlay);
        }
    }

    protected void changeStation(StationItem targetStation, boolean autoPlay, String analyticsSource) {
        if (parentActivity != null) {
            parentActivity.changeStation(targetStation, autoPlay, analyticsSource);
        }
    }

    /**
     * This returns whether the login state differs from the last snapshot and then updates the
     * snapshot, so a repeat call returns false. For example, paused while logged out, then logged
     * in: the first call returns true and the second returns false.
     */
    protected boolean isLoggedInStateChangedSincePause() {
        boolean isChanged = (loggedIn != app.settings.contains("userIdv9"));
        loggedIn = app.settings.contains("userIdv9");
        return isChanged;
    }

    protected void scrollToTop(RecyclerView rec) {
        Log.d("SCR scrollToTop()");
        try {
            // SNAP_TO_START makes the scroll stop with item 0 aligned to the top edge, not just
            // visible somewhere on screen.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            smoothScroller.setTargetPosition(0);
            // Any exception, for example from a RecyclerView that has no layout manager, is caught
            // and ignored, so the call simply does nothing.
            rec.getLayoutManager().startSmoothScroll(smoothScroller);
        } catch (Exception e) {
            
        }
    }

}
