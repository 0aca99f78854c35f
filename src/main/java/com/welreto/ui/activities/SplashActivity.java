/*
 * The launcher screen, built on BaseActivity. onCreate shows a dialog when the starting intent
 * asks for one. checkForStoragePermissions reports whether both storage permissions are held and
 * asks for them when they are not. onRequestPermissionsResult then calls showMainActivity once the
 * user grants them. isRequestingPermissions ties the two together so only one system request is
 * open at a time.
 */
package com.welreto.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.utils.Log;

/**
 * The launcher. It waits while WiFiConnectionService looks for the box, shows the connection
 * errors it reports, and opens MainActivity once the box is found and storage may be read.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = AppConstants.APP_TAG + SplashActivity.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to ignore results of other requests.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST = 1;
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True while the permission request is on screen, so repeated calls do not ask again.
     */
    private boolean isRequestingPermissions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started from MainActivity after a lost connection: show the reason it gave.
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(IntentKeys.SHOW_DIALOG_KEY, false)) {
            // The text may be null when the intent sets the flag without a message; it is passed
            // to showDialog as it is.
            showDialog(intent.getStringExtra(IntentKeys.DIALOG_TEXT_TAG));
        }
    }

    @Override
    public int getCurrentActivityLayout() {
        return R.layout.activity_splash;
    }

    @Override
    public BaseActivity getCurrentActivityInstance() {
        return this;
    }

    /**
     * Returns true when the storage permissions are granted. Otherwise it asks for them and
     * returns false; onRequestPermissionsResult moves on to MainActivity once they are granted.
     */
    public boolean checkForStoragePermissions() {
        boolean granted = true;
        for (String permission : STORAGE_PERMISSIONS) {
            // Both permissions must be granted. A single missing one makes the request ask for
            // both again.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        // While a request is open, further calls return false without asking again.
        if (!granted && !isRequestingPermissions) {
            Log.d(TAG, "checkForStoragePermissions() asking for the storage permissions");
            isRequestingPermissions = true;
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, STORAGE_PERMISSIONS_REQUEST);
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSIONS_REQUEST) {
            return;
        }
        // Cleared before reading the results, so a later check can ask again after a refusal.
        isRequestingPermissions = false;

        // An empty result array, which Android sends when the request is interrupted, counts as a
        // refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Log.d(TAG, "onRequestPermissionsResult() called with: granted = [" + granted + "]");

        // The request came from showMainActivity, so the box was found: move on. A refusal keeps
        // the splash screen.
        if (granted) {
            showMainActivity();
        }
    }
}
