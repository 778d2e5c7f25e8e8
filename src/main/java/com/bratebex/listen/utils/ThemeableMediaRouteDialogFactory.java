/*
 * Swaps the media router's two dialog fragments for subclasses whose dialogs use
 * R.style.ListenDialogTheme. The factory only creates the fragments; each fragment then builds its
 * own dialog in its onCreate...Dialog override, which is where the theme is applied.
 */
package com.bratebex.listen.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.bratebex.listen.R;

/**
 * Builds the cast button's dialogs (choose a device, control the cast) in the app's dialog theme
 * rather than the media router's own.
 */
public class ThemeableMediaRouteDialogFactory extends MediaRouteDialogFactory {

    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        // A new fragment on each call; it, not the factory, builds the themed chooser dialog.
        return new ThemeableChooserDialogFragment();
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new ThemeableControllerDialogFragment();
    }

    /**
     * Static, so the framework can recreate the fragment after a configuration change through its
     * no-argument constructor.
     */
    public static class ThemeableChooserDialogFragment extends MediaRouteChooserDialogFragment {
        @Override
        public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
            // savedInstanceState is not used; the only difference from the library's dialog is the
            // theme passed here.
            return new MediaRouteChooserDialog(context, R.style.ListenDialogTheme);
        }
    }

    public static class ThemeableControllerDialogFragment extends MediaRouteControllerDialogFragment {
        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
            // Same theme as the chooser, so both cast dialogs look alike.
            return new MediaRouteControllerDialog(context, R.style.ListenDialogTheme);
        }
    }
}
