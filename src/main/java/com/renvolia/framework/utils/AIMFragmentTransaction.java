/*
 * Only groups TransactionProtocol, the interface fragment hosts implement to swap and look up
 * fragments; it holds no state.
 */
package com.renvolia.framework.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Holder of the protocol that fragment hosts (AimFragment) implement.
 */
public class AIMFragmentTransaction {

    public interface TransactionProtocol {
        boolean changeFragment(int containerId, String newFragmentTag, Fragment newFragment, boolean addToBackStack,
                               int[] animations, Bundle extras, boolean dontRemove);

        Fragment getFragment(String tag, Bundle extras);
    }
}
