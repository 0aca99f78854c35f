package com.welreto.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

public class FragmentUtils {

    public static final String TAG = AppConstants.APP_TAG + FragmentUtils.class.getSimpleName();

    /**
     * Shows ProgressFragment over viewId, or over the activity's content view when viewId is 0,
     * keeping the fragments already there. A null activity is ignored. If a fragment tagged
     * PROGRESS_TAG already exists, nothing is added, so repeated calls never stack spinners.
     * The add runs at once, so removeProgressFragment finds the spinner right after.
     */
    public static void addProgressFragment(final Activity activity, int viewId) {
        if (activity == null || activity.getFragmentManager() == null)
            return;

        if (viewId == 0) {
            viewId = android.R.id.content;
        }

        final FragmentManager manager = activity.getFragmentManager();
        final Fragment progressFragment = activity.getFragmentManager().findFragmentByTag(AppConstants.PROGRESS_TAG);

        if (progressFragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(viewId, ProgressFragment.newInstance(), AppConstants.PROGRESS_TAG);
            performSafeTransaction(transaction);
            manager.executePendingTransactions();
        }
    }

    /**
     * Unlike addProgressFragment, this does not check for a null activity.
     */
    public static void removeProgressFragment(final Activity activity) {
        final Fragment progressFragment = activity.getFragmentManager().findFragmentByTag(AppConstants.PROGRESS_TAG);

        if (progressFragment != null) {
            final FragmentManager manager = activity.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(progressFragment);
            performSafeTransaction(transaction);
        }
    }

    /**
     * commit() can throw, for example after the activity has saved its state. The error is logged
     * and the transaction is dropped.
     */
    private static void performSafeTransaction(FragmentTransaction transaction) {
        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Transaction error");
        }
    }
}
