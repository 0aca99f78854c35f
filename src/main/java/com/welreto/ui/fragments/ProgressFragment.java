/*
 * Displays a layout holding a progress bar and makes that bar visible each time the view is
 * created.
 */
package com.welreto.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.welreto.R;

public class ProgressFragment extends BaseFragment{

    @BindView(R.id.progress_view)
    ProgressBar progressView;

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_progress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // progressView is used only after super.onCreateView returns, the point at which this
        // class relies on it being bound.
        progressView.setVisibility(View.VISIBLE);
        return v;
    }
}
