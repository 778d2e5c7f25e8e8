/*
 * Base fragment that hosts child fragments in a container and swaps them through one shared,
 * lazily started transaction. It also logs an analytics page view on each start and reports when
 * its enter animation ends. The child fragment manager is taken in onAttach, so any swap must come
 * after attach. changeFragment drives a swap: it takes the current child out by detach or remove,
 * puts the new one in with attachFragment, then commits. ensureTransaction and commitTransactions
 * share mFragmentTransaction, which holds every queued step until the commit; getFragment finds a
 * child by tag or builds one from a class name.
 */
package com.renvolia.framework.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.InvocationTargetException;

public class AimFragment
        extends Fragment
        implements AIMFragmentTransaction.TransactionProtocol {

    private MainApplication app;

    /**
     * Thrown and caught within getFragment only to print a stack trace when a tag names no
     * fragment class; it never leaves this class.
     */
    class FragmentNotFoundException extends Exception {
        public FragmentNotFoundException() {}
        public FragmentNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Enter and exit fade pair used when an animation array has fewer than four entries; having
     * two entries, it goes through the two-argument setCustomAnimations call.
     */
    protected static int[] defaultAnim = {
            R.anim.fade_in_short,
            R.anim.fade_out_short
    };

    protected View rootView;

    /**
     * The child last passed to changeFragment, with its tag; the tag is what the next swap
     * compares against and takes out, and null means no child has been shown yet.
     */
    protected Fragment mCurrentFragment;
    protected String mCurrentFragmentTag;

    private FragmentManager mFragmentManager;
    /**
     * Pending transaction shared by the attach, detach and remove helpers; null means none is
     * open, and commitTransactions sets it back to null after committing.
     */
    private FragmentTransaction mFragmentTransaction;

    /**
     * Only ever cleared, when an enter animation ends, which drops any callbacks or messages still
     * queued on it.
     */
    private final Handler mDrawerHandler = new Handler();

    // Set to true when the enter animation starts and back to false
    // when the enter animation has completed
    protected boolean animating;

    /**
     * When we animate using a custom object overriding this method can change the animation metrics
     * @param transit int The transition that needs to be animated
     * @param enter boolean Is the animation on enter/show/in or exit/hide/out?
     * @param nextAnim int Id of the anim to load
     * @return Animation The animation asked for
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero resource id means no animation was set for this transition, so returning null
        // lets the fragment change without one.
        if (nextAnim == 0) return null;
        Animation retVal = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // Only enter animations get a listener, so animating and enterAnimationEnded follow
        // appearing, never disappearing.
        if (enter) {
            retVal.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // Pending work on the handler is dropped before the hook runs, so nothing
                    // queued on it during the animation fires afterwards.
                    mDrawerHandler.removeCallbacksAndMessages(null);
                    enterAnimationEnded();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return retVal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Placeholder view that only shows a fixed string resource.
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.hello_blank_fragment);
        return tv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so coming back to the fragment counts as a new
        // page view.
        analyticsPageViewStart();
    }

    protected void analyticsPageViewStart() {
        app = MainApplication.getInstance();
        // A page view is sent only when analytics exists and standard events are enabled; the
        // runtime class name is used as the page name, so each subclass reports under its own
        // name.
        if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
            app.analytics.sendAnalyticsPageView(getClass().getName(), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Children live in this fragment's child manager, not the activity's; if this fails
            // the manager stays null and later transactions cannot be started.
            mFragmentManager = getChildFragmentManager();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the open transaction, starting one only if none is open, so the animations take
     * effect only on the first call after a commit. An array of four ids sets enter, exit, pop
     * enter and pop exit; an array of zero to three entries is swapped for defaultAnim, so {a, b}
     * becomes the fade pair; null gives a transaction with no custom animations.
     */
    protected FragmentTransaction ensureTransaction(int[] anim) {
        if (mFragmentTransaction == null) {
            if (anim != null) {
                if (anim.length < 4) anim = defaultAnim;
                // With defaultAnim as declared here, the else branch only ever receives its two
                // fades.
                if (anim.length > 3) {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(anim[0],
                            anim[1], anim[2], anim[3]);
                } else {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(anim[0],
                            anim[1]);
                }
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
            }
        }
        return mFragmentTransaction;
    }

    // TransactionProtocol
    @Override
    public boolean changeFragment(int containerId, String newFragmentTag, Fragment newFragment,
                                  boolean addToBackStack, int animations[], Bundle extras, boolean
                                          dontRemove) {
        // The same tag as the current child means nothing changes and false is returned; a null
        // current tag, as on the first call, skips taking anything out.
        if (mCurrentFragmentTag != null) {
            if (newFragmentTag.equals(mCurrentFragmentTag)) return false;
            // dontRemove keeps the old child's instance in the manager, detached so it can be
            // attached again later; otherwise it is removed. The old child is looked up by tag,
            // with extras passed in case it has to be built.
            if (dontRemove) {
                detachFragment(getFragment(mCurrentFragmentTag, extras), animations);
            } else {
                removeFragment(getFragment(mCurrentFragmentTag, extras), animations);
            }
        }
        // A container id of zero or less falls back to the default content frame. attachFragment
        // runs before the tag is updated, so a back stack entry is named after the outgoing tag.
        mCurrentFragment = attachFragment(
                containerId > 0 ? containerId : R.id.lytContentFrame,
                newFragment,
                newFragmentTag,
                addToBackStack,
                animations
        );
        // Set even when attachFragment queued nothing, as for a null or already added fragment.
        mCurrentFragmentTag = newFragmentTag;
        // One commit covers both the removal of the old child and the addition of the new one, so
        // they take effect together.
        commitTransactions();
        return true;
    }

    /**
     *
     * @param tag String The identifying tag of the fragment to get - if the fragment is not
     *            already loaded then we try to create from this tag
     * @param extras Bundle Data to pass along when creating a new fragment
     * @return Fragment The fragment that has been asked for
     */
    @Override
    public Fragment getFragment(String tag, Bundle extras) {
        // A child already known to the manager under this tag is returned as it is, and extras are
        // then ignored.
        Fragment retVal = mFragmentManager.findFragmentByTag(tag);
        if (retVal == null) {
            Class clazz = null;
            try {
                // The tag is taken as a class name; stripping "class " lets a Class.toString()
                // value serve as a tag, so "class com.x.Home" gives "com.x.Home".
                clazz = Class.forName(tag.replace("class ", ""));
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
            if (clazz != null && Fragment.class.isAssignableFrom(clazz)) {
                try {
                    // Needs a public no-argument constructor; any reflection failure only prints a
                    // trace, and null is returned.
                    retVal = (Fragment) clazz.getConstructor().newInstance();
                    retVal.setArguments(extras);
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                } catch (java.lang.InstantiationException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            } else {
                // The exception is thrown and caught at once just to print a trace; the method
                // then returns null.
                try {
                    throw new FragmentNotFoundException("The requested fragment could not found " +
                            "within this application, Or does not extend fragment");
                } catch (FragmentNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return retVal;
    }

    /**
     * Queues the fragment into the shared transaction: a detached one is attached again, one not
     * yet added is added into container under tag, and one already added queues nothing. A null
     * fragment opens no transaction. With backStack, the transaction goes on the back stack under
     * the current tag.
     */
    protected Fragment attachFragment(int container, Fragment frag, String tag, boolean backStack,
                                      int[] anim) {
        if (frag != null) {
            ensureTransaction(anim);
            if (backStack) mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
            if (frag.isDetached()) {
                mFragmentTransaction.attach(frag);
                mCurrentFragmentTag = tag;
            } else if (!frag.isAdded()) {
                mFragmentTransaction.add(container, frag, tag);
                mCurrentFragmentTag = tag;
            }
        }
        return frag;
    }

    /**
     * Queues a detach only for a non-null fragment that is not already detached; nothing is
     * committed here.
     */
    protected void detachFragment(Fragment frag, int[] anim) {
        if (frag != null && !frag.isDetached()) {
            ensureTransaction(anim);
            mFragmentTransaction.detach(frag);
        }
    }

    /**
     * Same guard as detachFragment, but it queues a full removal, so the instance leaves the
     * manager instead of staying there for a later attach.
     */
    protected void removeFragment(Fragment frag, int[] anim) {
        if (frag != null && !frag.isDetached()) {
            ensureTransaction(anim);
            mFragmentTransaction.remove(frag);
        }
    }

    /**
     * An empty transaction is neither committed nor cleared, so it stays open, with its
     * animations, for the next change.
     */
    protected void commitTransactions() {
        if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            mFragmentTransaction = null;
        }
    }

    /**
     *  Enters here when/immediately after a fragment has completed its "appearing" animation
     *  This method is not called when exiting (disappearing)
     */
    protected void enterAnimationEnded() {

    }
}
