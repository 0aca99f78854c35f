/*
 * Pager adapter for the browser's two tabs. Both fragments are built in the constructor and handed
 * out by position. The tab titles come from string resources read through the application context.
 */
package com.welreto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.welreto.WelreTo;
import com.welreto.R;
import com.welreto.ui.fragments.BitPlayContentFragment;
import com.welreto.ui.fragments.PhoneContentFragment;

/**
 * The browser's two pages: 0 the phone's content, 1 the device's content. Each page is created
 * once and the same instance is returned on every getItem, as BrowserFragment.onDestroy relies
 * on.
 */
public class ContentLocationAdapter extends FragmentStatePagerAdapter {

    private static final int PHONE_PAGE = 0;
    private static final int PAGE_COUNT = 2;

    private PhoneContentFragment phoneContentFragment;
    private BitPlayContentFragment bitPlayContentFragment;

    public ContentLocationAdapter(FragmentManager fm) {
        super(fm);
        phoneContentFragment = PhoneContentFragment.newInstance();
        bitPlayContentFragment = BitPlayContentFragment.newInstance();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the device page.
        return position == PHONE_PAGE ? phoneContentFragment : bitPlayContentFragment;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two fragments created in the constructor.
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the application context, so it needs WelreTo.onCreate to have run first.
        return WelreTo.getAppContext().getString(position == PHONE_PAGE ? R.string.tab_phone_content : R.string.tab_device_content);
    }
}
