package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

/**
 * The full station list opened from a brand page. It is MoreStationsFragment's list; MainActivity
 * gives it the same "more stations" toolbar.
 */
public class BrandMoreStationsFragment extends MoreStationsFragment {

    public static BrandMoreStationsFragment newInstance() {
        BrandMoreStationsFragment fragment = new BrandMoreStationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
