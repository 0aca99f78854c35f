/*
 * Builds a tabbed pager of settings categories from the system stored by PersistenceManager. The
 * adapter creates one SettingsCategoryFragment per category up front, with the category label as
 * that page's tab title. A PagerSlidingTabStrip is then bound to the pager so those titles appear
 * as tabs.
 */
package com.welreto.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.welreto.R;
import com.welreto.manager.PersistenceManager;
import com.welreto.network.responses.AudisonSettings;
import com.welreto.network.responses.AudisonSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays audison settings in view pager
 */
public class SettingsFragment extends BaseFragment {

    public static final String TAG = SettingsFragment.class.getCanonicalName();

    private ViewPager settingsPager;
    private SettingsAdapter adapter;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view comes from BaseFragment.onCreateView, and the pager and tab strip are looked up
        // inside it.
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        //Load audison settings from persistent storage
        AudisonSystem audisonSystem = PersistenceManager.getInstance().getAudisonSystem();

        settingsPager = (ViewPager)parent.findViewById(R.id.fragment_settings_view_pager);
        // The child fragment manager is used because the page fragments live inside this fragment.
        adapter = new SettingsAdapter(getChildFragmentManager(), audisonSystem);

        settingsPager.setAdapter(adapter);

        PagerSlidingTabStrip contentTabs = (PagerSlidingTabStrip)parent.findViewById(R.id.fragment_settings_tabs);
        // The strip reads page titles from the pager's adapter, so the adapter must be set before
        // this call.
        contentTabs.setViewPager(settingsPager);

        return parent;
    }

    /**
     * Three parallel lists are filled in the same loop, so index i in each refers to the same
     * category.
     */
    private class SettingsAdapter extends FragmentStatePagerAdapter {

        private List<AudisonSettings> settings = new ArrayList<>();
        private List<BaseFragment> fragments = new ArrayList<>();
        private List<String> frgTitles = new ArrayList<>();

        public SettingsAdapter(FragmentManager fm, AudisonSystem audisonSystem) {
            super(fm);

            //Create settings fragment for each category of settings
            if(audisonSystem != null) {
                // Reached only for a non-null system. For a null system all lists stay empty,
                // getCount returns 0 and no pages or tabs appear.
                settings.addAll(audisonSystem.getSettings());

                for (AudisonSettings setting : settings) {
                    // Fragments are created eagerly here, and getItem only hands back the one
                    // already built for a position.
                    BaseFragment fragment = SettingsCategoryFragment.newInstance(setting);
                    fragments.add(fragment);
                    frgTitles.add(setting.getCategoryLabel());
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, the second category's label becomes the title of page 1.
            return frgTitles.get(position);
        }
    }
}
