/*
 * Abstract base for the app's activities: it sets the layout, binds views, binds a Wi-Fi
 * connection service and listens for local broadcasts until onDestroy releases them. Those
 * broadcasts drive a no-connection alert and moves between the splash and main activities, with
 * each branch chosen by whether this activity is a SplashActivity or a MainActivity. Back presses
 * use a two-step exit: the first shows a toast and opens a 2-second window, and a second press
 * inside it sends the user to the home screen. The fragment helpers record the last added or
 * replaced fragment in currentFragment.
 */
package com.welreto.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.dlna.device_connection.WiFiConnectionService;
import com.welreto.manager.SettingsManager;
import com.welreto.network.NetworkUtils;
import com.welreto.ui.fragments.BaseFragment;
import com.welreto.ui.fragments.SettingsOptionFragment;
import com.welreto.utils.Log;

public abstract class BaseActivity extends Activity {
    private static final String TAG = AppConstants.APP_TAG + BaseActivity.class.getSimpleName();
    /**
     * Set by addFragment and replaceFragment to the fragment last passed to them; removeFragment
     * leaves it unchanged.
     */
    protected BaseFragment currentFragment;
    private AlertDialog alert;
    /**
     * True during the exit window after a first back press; cleared by the delayed runnable, by a
     * second press and by onPause.
     */
    private boolean isExitMessageShown = false;
    /**
     * Created with the constructing thread's looper, so the exit-window reset runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when the bind made in onCreate connects and cleared in onDestroy; it stays null until a
     * connection arrives.
     */
    private WiFiConnectionService wiFiConnectionService;
    private WifiBroadcastReceiver wifiBroadcastReceiver;
    private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a WiFiConnectionBinder from onBind; any
            // other binder type throws ClassCastException here.
            WiFiConnectionService.WiFiConnectionBinder binder = (WiFiConnectionService.WiFiConnectionBinder) service;
            wiFiConnectionService = binder.getService();
            if (wiFiConnectionService == null) {
                Log.d(TAG, "wiFiConnectionService is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Ends the exit window; posted 2000 ms after the back press that showed the exit toast.
     */
    private Runnable setExitMessageDisappearRunnable = new Runnable() {

        @Override
        public void run() {
            isExitMessageShown = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-sensor orientation is requested only when this resource flag is false; otherwise
        // the requested orientation is left as it is.
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (!isPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        // The layout must be set before ButterKnife binds, since binding looks up views in the
        // content view; both subclass hooks run inside this onCreate, so they must not depend on
        // state the subclass sets later.
        setContentView(getCurrentActivityLayout());
        initButterKnife();
        Intent intent = new Intent(getApplicationContext(), WiFiConnectionService.class);
        // BIND_AUTO_CREATE starts the service if needed; a false return is only logged and
        // onCreate carries on.
        if (!getApplicationContext().bindService(intent, mWiFiServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to WiFiConnectionService");
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(IntentKeys.HANDLE_NO_CONNECTION_ACTION);
        filter.addAction(IntentKeys.DISMISS_DIALOG_ACTION);
        filter.addAction(IntentKeys.SHOW_MAIN_ACTIVITY_ACTION);
        filter.addAction(IntentKeys.SHOW_SPLASH_ACTIVITY_ACTION);
        wifiBroadcastReceiver = new WifiBroadcastReceiver();
        // Registered with the local broadcast manager, so only broadcasts sent through that
        // manager inside this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiBroadcastReceiver, filter);
    }


    private void initButterKnife() {
        ButterKnife.bind(getCurrentActivityInstance());
    }

    public abstract int getCurrentActivityLayout();

    public abstract BaseActivity getCurrentActivityInstance();

    @Override
    protected void onPause() {
        // Leaving the screen cancels a pending reset and closes the exit window, so the first back
        // press after returning shows the toast again instead of exiting.
        handler.removeCallbacks(setExitMessageDisappearRunnable);
        isExitMessageShown = false;
        super.onPause();
    }

    public void addFragment(int containerResId, BaseFragment fragment, String tag,
                            boolean shouldAddToBackStack) {
        // Commit only schedules the transaction, so currentFragment names the fragment before it
        // is attached.
        currentFragment = fragment;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.add(containerResId, fragment, tag);
        if (shouldAddToBackStack) {
            transaction.addToBackStack(null);
        }
        // Plain commit throws IllegalStateException if called after the activity has saved its
        // state.
        transaction.commit();
    }

    public void replaceFragment(int containerResId, BaseFragment fragment, String tag,
                                boolean shouldAddToBackStack) {
        currentFragment = fragment;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // Replace removes the fragments already in the container before adding this one; with the
        // back-stack flag, popping restores them.
        transaction.replace(containerResId, fragment, tag);
        if (shouldAddToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void removeFragment(Fragment fragment) {
        // A null fragment is ignored; commitAllowingStateLoss allows removal after state saving,
        // though the removal can be lost if the activity is restored.
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public void hideKeyboard() {
        // Hiding needs the decor view's window token, so the method returns quietly when the
        // window, decor view or token is not there yet.
        if (getWindow() == null || getWindow().getDecorView() == null
                || getWindow().getDecorView().getWindowToken() == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Default back handling is reached only through performPostponedExit, so back-stack
        // fragments are popped only while the settings option fragment is visible.
        hideKeyboard();
        performPostponedExit();
    }

    /**
     * Three cases: a visible settings option fragment gets normal back behaviour; a press inside
     * the window launches the home screen without finishing this activity; any other press shows
     * the toast and opens the window. Example: presses at 0 s and 1.5 s go home, but presses at 0
     * s and 2.5 s show the toast twice.
     */
    private void performPostponedExit() {
        Fragment settingOptionFragment = getFragmentManager()
                .findFragmentByTag(SettingsOptionFragment.TAG);
        if (settingOptionFragment != null && settingOptionFragment.isVisible()) {
            super.onBackPressed();
        } else if (isExitMessageShown) {
            isExitMessageShown = false;
            handler.removeCallbacks(setExitMessageDisappearRunnable);
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            } catch (Exception e) {
                super.onBackPressed();
            }
        } else {
            Toast.makeText(this, getString(R.string.main_exit_message), Toast.LENGTH_LONG).show();
            isExitMessageShown = true;
            handler.postDelayed(setExitMessageDisappearRunnable, 2000);
        }
    }

    /**
     * Keeps one Wi-Fi alert per activity, saying the latest reason. An open alert is left open, a
     * hidden one is shown again, and otherwise a new one is built. Nothing is shown once the
     * activity is finishing.
     */
    private void handleNoWiFiEnabled(String alertMessage) {
        if (alert != null) {
            alert.setMessage(alertMessage);
        }
        if (alert != null && alert.isShowing()) {
            Log.d(TAG, "alert != null && alert.isShowing");
        }
        // No dialog is shown for a finishing activity
        else if (isFinishing()) {
        }
        else if (alert != null && !alert.isShowing())
            alert.show();
        else {
            // The dialog cannot be cancelled by back or an outside touch, so the user must choose
            // a button; Cancel finishes this activity.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // The builder's positive listener does nothing because the button's click handler is
            // replaced after show below.
            alertDialogBuilder.setMessage(alertMessage).setCancelable(false)
                    .setPositiveButton(getApplicationContext().getString(R.string.check_wifi),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            alertDialogBuilder.setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            alert = alertDialogBuilder.create();
            alert.show();
            // getButton returns the button only after show; a listener set on the button view
            // keeps the dialog open while Wi-Fi settings are opened, whereas builder listeners
            // dismiss it.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        }
    }

    public void showDialog(String dialogText) {
        Log.d(TAG, "showDialog() called");
        // Only a SplashActivity shows the alert; other subclasses ignore the call.
        if (this instanceof SplashActivity)
            handleNoWiFiEnabled(dialogText);
    }

    public void dismissDialog() {
        Log.d(TAG, "dismissDialog() called");
        // The alert is only dismissed and kept, so handleNoWiFiEnabled can show it again with a
        // new message.
        if (alert != null && alert.isShowing())
            alert.dismiss();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        super.onDestroy();
        // Dismissing before the activity goes away avoids a leaked-window error; clearing the
        // field drops the dialog.
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
        // Bound in onCreate, so the binding is released even when no connection was made yet.
        getApplicationContext().unbindService(mWiFiServiceConnection);
        wiFiConnectionService = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiBroadcastReceiver);
    }

    /**
     * Local broadcasts are delivered on the main thread, so these handlers may touch the UI
     * directly; actions outside the four in the filter are ignored.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() WifiBroadcastReceiver called with: context = [" + context + "], intent = [" + intent + "]");
            String action = intent.getAction();
            Log.d(TAG, "onReceive() WifiBroadcastReceiver called with: action = [" + action +" ]");
            if (IntentKeys.HANDLE_NO_CONNECTION_ACTION.equals(action)) {
                // The text extra may be null; a MainActivity then restarts the splash without
                // dialog extras.
                handleNoConnection(intent.getStringExtra(IntentKeys.DIALOG_TEXT_TAG));
            } else if (IntentKeys.DISMISS_DIALOG_ACTION.equals(action)) {
                dismissDialog();
            } else if (IntentKeys.SHOW_MAIN_ACTIVITY_ACTION.equals(action)) {
                showMainActivity();
            } else if (IntentKeys.SHOW_SPLASH_ACTIVITY_ACTION.equals(action)) {
                showSplashActivity(null);
            }
        }
    }


    /**
     * A SplashActivity shows the alert in place; a MainActivity passes the text to a new
     * SplashActivity and finishes; any other subclass does nothing.
     */
    private void handleNoConnection(String dialogText) {
        Log.d(TAG, "handleNoConnection() called");
        if (this instanceof SplashActivity) {
            showDialog(dialogText);
        } else if (this instanceof MainActivity) {
            showSplashActivity(dialogText);
        }
    }

    public void showMainActivity() {
        Log.d(TAG, "showMainActivity() called");
        // Only a SplashActivity whose storage-permission check returns true moves on; otherwise
        // the splash stays.
        if (this instanceof SplashActivity &&
                ((SplashActivity) BaseActivity.this).checkForStoragePermissions()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // Finishing the splash means back from the main activity cannot return to it.
            finish();
        }
    }

    private void showSplashActivity(String dialogText) {
        Log.d(TAG, "showSplashActivity() called");
        if (this instanceof MainActivity) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // Extras are added only for non-empty text, so null and empty text both start the
            // splash without the dialog flag.
            if (!TextUtils.isEmpty(dialogText)) {
                intent.putExtra(IntentKeys.SHOW_DIALOG_KEY, true);
                intent.putExtra(IntentKeys.DIALOG_TEXT_TAG, dialogText);
            }
            startActivity(intent);
            finish();
        }
    }

    public boolean canConnectToHttpServer() {
        boolean canConnect = false;
        // Both settings are read again on each call, so changes made elsewhere take effect on the
        // next check.
        boolean httpStatus = SettingsManager.getInstance().getHttpStatus();
        String audisonIpAddress = SettingsManager.getInstance().getAudisonIpAddress();
        Log.d(TAG,
                "canConnectToHttpServer() called with httpStatus = [" + httpStatus + "], audisonIpAddress = [" + audisonIpAddress + "]");

        // Passes when the stored address is the host of the box's base URL. After that the HTTP
        // status flag must also be true. Each failure shows its own toast and returns false.
        if (!Uri.parse(NetworkUtils.getURL()).getHost().equals(audisonIpAddress)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_change_connection_mode), Toast.LENGTH_LONG).show();
        } else if (!httpStatus) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_http_server), Toast.LENGTH_LONG).show();
        } else {
            canConnect = true;
        }

        return canConnect;
    }
}
