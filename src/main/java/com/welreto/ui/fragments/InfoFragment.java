/*
 * Gives BaseFragment its layout and itself; it has no logic of its own.
 */
package com.welreto.ui.fragments;

import com.welreto.R;

/**
 * The menu's info page: a static text.
 */
public class InfoFragment extends BaseFragment {

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_info;
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }
}
