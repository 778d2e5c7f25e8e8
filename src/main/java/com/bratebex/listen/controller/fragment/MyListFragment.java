/*
 * A tabbed "my list" screen: a ViewPager2 holds one child fragment per page, and a TabLayout is
 * linked to it with TabLayoutMediator. When login is disabled, only the first page (continue
 * listening) is offered. The pages and tab views come from the inner MyListPagerAdapter created in
 * onCreateView. onViewCreated then attaches the mediator and puts a custom text view into each
 * tab, and every page change restyles all tabs so the selected one is shown in a heavier font and
 * a different color. A static instance field exposes the fragment while its view exists.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

public class MyListFragment extends ListenFragment {
    /**
     * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
     * whenever no view exists.
     */
    private static MyListFragment instance;

    /**
     * NUM_PAGES covers indexes 0 to 2, which are continue listening, subscriptions and bookmarks.
     * NUM_PAGES_NO_LOGIN keeps only index 0.
     */
    private static final int NUM_PAGES = 3;
    private static final int NUM_PAGES_NO_LOGIN = 1;

    private static final int CONTINUE_LISTENING_PAGE_IDX = 0;
    private static final int SUBSCRIPTIONS_PAGE_IDX = 1;
    private static final int BOOKMARKS_PAGE_IDX = 2;
    /**
     * createFragment never reaches this index, because getItemCount is at most 3.
     */
    private static final int DOWNLOADS_PAGE_IDX = 3;

    private int numPages = NUM_PAGES;

    private ViewPager2 pgrMyList;

    private MyListPagerAdapter pagerAdapter = null;

    public static MyListFragment newInstance() {
        MyListFragment fragment = new MyListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static MyListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_my_list, container, false);

        TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.lytTab);
        tabLayout.setTabTextColors(app.getResources().getColor(R.color.my_list_tab_unselected_text),
                app.getResources().getColor(R.color.my_list_tab_selected_text));

        // numPages is read by getItemCount, so it has to be settled before the adapter is attached
        // below.
        if (!app.isLoginEnabled()) {
            numPages = NUM_PAGES_NO_LOGIN;
        }

        pgrMyList = (ViewPager2)rootView.findViewById(R.id.pgrMyList);
        // The adapter is bound to this fragment, so its pages live in the child fragment manager.
        // onViewCreated relies on pagerAdapter having been set here.
        if (MainActivity.getMainActivityInstance() != null) {
            pagerAdapter = new MyListPagerAdapter(this);
            pgrMyList.setAdapter(pagerAdapter);
            pgrMyList.registerOnPageChangeCallback(onPageChangeCallback);
            // Swiping is disabled, so pages change only when a tab is selected through the
            // mediator.
            pgrMyList.setUserInputEnabled(false);
        }

        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The callback fires for every selection, including the initial one, and restyles all
            // tabs instead of just the two that changed.
            updateTabs();
        }
    };

    private void updateTabs() {
        TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.lytTab);

        try {
            for (int i=0;i<tabLayout.getTabCount();i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                updateTab(tab);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTab(TabLayout.Tab tab) {
        try {
            TextView tvTab = (TextView)tab.getCustomView();
            // A tab counts as selected when its position equals the pager's current item. It then
            // gets the semi-bold face and the selected color, and every other tab gets the regular
            // face and the unselected color.
            if (tab.getPosition() == pgrMyList.getCurrentItem()) {
                tvTab.setTypeface(TypefaceManager.getTypeface("Montserrat-SemiBold.ttf"), Typeface.NORMAL);
                tvTab.setTextColor(getContext().getResources().getColor(R.color.my_list_tab_selected_text));
            } else {
                tvTab.setTypeface(TypefaceManager.getTypeface("Montserrat-Regular.ttf"), Typeface.NORMAL);
                tvTab.setTextColor(getContext().getResources().getColor(R.color.my_list_tab_unselected_text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class MyListPagerAdapter extends FragmentStateAdapter {
        public MyListPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        public MyListPagerAdapter(Fragment f) {
            super(f);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = null;
            // Positions match the tab order in getTabView. Position 1 is subscriptions and 2 is
            // bookmarks.
            switch (position) {
                case CONTINUE_LISTENING_PAGE_IDX:
                    fragment = new ContinueListeningFragment();
                    break;
                case SUBSCRIPTIONS_PAGE_IDX:
                    fragment = new SubscriptionsFragment();
                    break;
                case BOOKMARKS_PAGE_IDX:
                    fragment = new BookmarksFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            // The tab count comes from this value as well, because TabLayoutMediator creates one
            // tab per adapter item.
            return numPages;
        }

        public View getTabView(int position) {
            // Each tab view is inflated without a parent, and its label is a localized string
            // chosen by the tab's position.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_my_list, null);
            TextView tvTab = (TextView) v.findViewById(R.id.txtTab);

            switch (position) {
                case CONTINUE_LISTENING_PAGE_IDX:
                    tvTab.setText(app.getLanguageString("my_list_continue_listening"));
                    break;
                case BOOKMARKS_PAGE_IDX:
                    tvTab.setText(app.getLanguageString("my_list_bookmarks"));
                    break;
                case SUBSCRIPTIONS_PAGE_IDX:
                    tvTab.setText(app.getLanguageString("show_subscriptions"));
                    break;
                case DOWNLOADS_PAGE_IDX:
                    tvTab.setText("*DOWNLOADS*");
                    break;
                default:
                    break;
            }
            return v;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabLayout lytTab = (TabLayout)view.findViewById(R.id.lytTab);
        // attach() builds one tab per adapter item. The configuration callback leaves the tabs
        // untouched, because the loop below fills in the custom views.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(lytTab, pgrMyList, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

            }
        });
        tabLayoutMediator.attach();

        //Add our custom tab layout to each tab
        for (int i = 0; i < lytTab.getTabCount(); ++i) {
            TabLayout.Tab tab = lytTab.getTabAt(i);
            // Custom views are set after attach, since the tabs do not exist before it. They must
            // also be in place before updateTabs runs, because it casts each tab's custom view to
            // a TextView.
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }

    /**
     * This hides the base class's scrollToTop(RecyclerView) only by name. It takes no list and
     * only writes a log line.
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
    }
}
