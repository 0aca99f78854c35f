/*
 * Hosts a player fragment in one container and one swappable content fragment (browser, file
 * browser, info or settings) in another, switched from a drawer menu. On creation it restores or
 * adds both fragments, binds to DMCControlService so it can register itself as the loading-state
 * listener and push the stored volume, and starts PlayerService. The settings screen is shown only
 * after a network request for the device settings succeeds; the loading view covers that wait and
 * is cleared by back, pause or the request's own callbacks. currentFragment and isPlayerFullWidth
 * are shared by the menu handlers and decide whether a fragment is added, replaced or left alone.
 */
package com.welreto.ui.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.interfaces.ILoadingState;
import com.welreto.manager.PersistenceManager;
import com.welreto.manager.SettingsManager;
import com.welreto.network.requests.GetSettingsRequest;
import com.welreto.network.responses.AudisonDevice;
import com.welreto.network.responses.AudisonOption;
import com.welreto.network.responses.AudisonSystem;
import com.welreto.network.volley.VolleyManager;
import com.welreto.notification_bar.PlayerService;
import com.welreto.ui.fragments.BaseFragment;
import com.welreto.ui.fragments.BrowserFragment;
import com.welreto.ui.fragments.FileBrowserFragment;
import com.welreto.ui.fragments.InfoFragment;
import com.welreto.ui.fragments.PlayerFragment;
import com.welreto.ui.fragments.SettingsFragment;
import com.welreto.utils.Log;

/**
 * Main activity of the application, hosting the {@link PlayerFragment} and the
 * content fragment selected from the drawer menu
 */
public class MainActivity extends BaseActivity implements ILoadingState {

    private static final String TAG = AppConstants.APP_TAG + MainActivity.class.getSimpleName();

    @BindView(R.id.main_activity_action_bar) protected View actionBar;
    @BindView(R.id.main_activity_loading) protected View loadingView;
    @BindView(R.id.main_activity_drawer) protected DrawerLayout mDrawerLayout;
    @BindView(R.id.main_activity_menu_parent) protected FrameLayout parentView;
    @BindView(R.id.main_activity_player_fragment) protected FrameLayout playerLayout;
    @BindView(R.id.main_activity_menu) protected View menu;

    /**
     * Settings request in flight, kept so dismissSettingsRequest can cancel it; null when nothing
     * is pending.
     */
    private GetSettingsRequest getSettingsRequest = null;

    private DMCControlService dmcControlService;
    /**
     * On connect the binder is cast to DMCControlBinder, so any other binder type fails with
     * ClassCastException; the activity then registers for loading callbacks, asks for the
     * transport state and applies the volume saved in SettingsManager.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DMCControlService.DMCControlBinder b = (DMCControlService.DMCControlBinder) binder;
            dmcControlService = b.getService();

            if (dmcControlService == null) {
                Log.e(TAG, "dmcControlService is null");
            }
            else {

                dmcControlService.registerLoadingStateListener(MainActivity.this);
                dmcControlService.getTransportState();
                dmcControlService.setVolume(SettingsManager.getInstance().getVolume());                
            }
        }

        // Leaves dmcControlService set, so onDestroy still unregisters from that reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * playerFragment fills main_activity_player_fragment; currentFragment is the fragment in
     * main_activity_menu_parent, and initViews always leaves it non-null.
     */
    private PlayerFragment  playerFragment;
    private BaseFragment    currentFragment;
    /**
     * isPlayerFullWidth records the last width actually applied to playerFragment; isPortrait is
     * read once per creation and selects between resizing the player and hiding the content pane.
     */
    private boolean         isPlayerFullWidth;
    private boolean         isPortrait;

    /**
     * Firmware warning dialog, reused across onStart calls until onStop drops it.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // super.onCreate restores fragments saved in savedInstanceState, so initViews must run
        // after it to find them by tag instead of adding duplicates.
        super.onCreate(savedInstanceState);
        initViews();

        // Bound through the application context; onDestroy unbinds through the same context, which
        // must match.
        Intent localIntent = new Intent(getApplicationContext(), DMCControlService.class);
        if (!getApplicationContext().bindService(localIntent, mServiceConnection, Context.BIND_AUTO_CREATE))
            Log.e(TAG, "Unable to bind to DMCControlService");

        // PlayerService is started, not bound, so its lifetime is not tied to this binding.
        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        startService(serviceIntent);
        // Clears any loading view left visible at launch.
        onLoadingFinished();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start because onStop dismisses and discards the dialog.
        showFirmwareVersionDialog();
    }

    /**
     * Shows a non-cancelable warning only when the HTTP status is false and the user has not
     * chosen to hide it; "continue" just closes the dialog, while "don't show" stores the
     * dismissed flag so later calls return early.
     */
    private void showFirmwareVersionDialog() {

        boolean httpstatus = SettingsManager.getInstance().getHttpStatus();
        boolean isMessageDismissed = SettingsManager.getInstance().getFirmwareMessageDismissed();

        Log.d(TAG, "showFirmwareVersionDialog() called with " + "httpStatus = [" + httpstatus + "], isMessageDismissed = [" + isMessageDismissed + "]");

        if (!httpstatus) {

            if (isMessageDismissed) {
                return;
            }

            // Avoids stacking a second dialog over one already visible.
            if (alert != null && alert.isShowing()) {
                Log.d(TAG, "alert != null && alert.isShowing");
                return;
            }

            // No window is attached to an activity that is finishing.
            if (isFinishing()) {
                return;
            }

            // A hidden dialog from this start cycle is shown again rather than rebuilt.
            if (alert != null && !alert.isShowing() ) {
                alert.show();
            }
            else {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.warning)
                                  .setMessage(R.string.no_http_check_firmware_message)
                                  .setCancelable(false)
                                  .setPositiveButton(getApplicationContext().getString(R.string.no_http_continue), new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             dialog.cancel();
                                         }
                                     }
                                 )
                                 .setNegativeButton(getApplicationContext().getString(R.string.no_http_dont_show_message), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SettingsManager.getInstance().setFirmwareMessageDismissed(true);
                                        }
                                    }
                                );

                alert = alertDialogBuilder.create();
                alert.show();

            }
        }
    }


    @Override
    protected void onStop() {

        // Dismissing before the activity stops keeps the dialog window from outliving it; clearing
        // the field forces the next onStart to build a fresh dialog.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        alert = null;

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering needs the delivered service; the binding made in onCreate is released
        // either way.
        if (dmcControlService != null) {
            dmcControlService.unregisterLoadingStateListener(this);
            dmcControlService = null;
        }
        // Released even when the service never connected, matching the bindService call in
        // onCreate.
        getApplicationContext().unbindService(mServiceConnection);

        // Hides the loading view in case a loading-started callback left it visible.
        onLoadingFinished();
    }

    @Override
    public BaseActivity getCurrentActivityInstance() {
        return this;
    }

    @Override
    public int getCurrentActivityLayout() {
        return R.layout.activity_main;
    }

    /**
     * The action bar button opens the drawer; any other bound view, here menu_close, closes it.
     */
    @OnClick({R.id.action_bar_menu, R.id.menu_close})
    void openCloseMenu(View view) {
        if (view.getId() == R.id.action_bar_menu) {
            mDrawerLayout.openDrawer(menu);
        } else {
            mDrawerLayout.closeDrawer(menu);
        }
    }

    /**
     * Each content item follows one pattern: add the fragment if the pane is empty, replace it if
     * it is of another type, keep it if it is already that type; then hide the player's volume
     * panel and show the pane. httpstatus is only logged here.
     */
    @OnClick({R.id.menu_player, R.id.menu_phone_content, R.id.menu_bitplay_content, R.id.menu_file_browser, R.id.menu_settings, R.id.menu_info})
    void onMenuItemClick(View view) {

        boolean httpstatus = SettingsManager.getInstance().getHttpStatus();

        Log.d(TAG, "onMenuItemClick() called with: httpStatus = [" + httpstatus + "]");

        switch (view.getId()) {
            case R.id.menu_player:
                // In landscape, with a content fragment present, the current width is reapplied
                // unchanged: isPlayerFullWidth false gives setPlayerWidth(false). With no content
                // fragment the width toggles instead.
                if (!isPortrait) {
                    if (currentFragment != null) {
                        setPlayerWidth(isPlayerFullWidth);
                    } else {
                        setPlayerWidth(!isPlayerFullWidth);
                    }
                } else {
                    // In portrait the content pane is hidden and the player gets the screen, with
                    // its volume panel shown and the seek bar refreshed.
                    parentView.setVisibility(View.GONE);
                    if (this.playerFragment == null) {
                        playerFragment = PlayerFragment.newInstance();
                        addFragment(R.id.main_activity_player_fragment, playerFragment, PlayerFragment.TAG, false);
                    }
                    if (playerFragment != null && playerFragment.getLlVolumeFragment() != null) {
                        playerFragment.getLlVolumeFragment().setVisibility(View.VISIBLE);
                        playerFragment.refreshVolumeSeekBar();
                    }
                }
                break;

            case R.id.menu_phone_content:
            case R.id.menu_bitplay_content:
                if (!isPortrait) {
                    // In landscape the player shrinks to partial width so the content pane is
                    // visible beside it.
                    setPlayerWidth(false);
                }
                if (currentFragment == null) {
                    currentFragment = BrowserFragment.newInstance();
                    addFragment(R.id.main_activity_menu_parent, currentFragment, BrowserFragment.TAG, false);
                } else if (!(currentFragment instanceof BrowserFragment)) {
                    currentFragment = BrowserFragment.newInstance();
                    replaceFragment(R.id.main_activity_menu_parent, currentFragment, BrowserFragment.TAG, false);
                }
                if (playerFragment != null && playerFragment.getLlVolumeFragment() != null) {
                    playerFragment.getLlVolumeFragment().setVisibility(View.GONE);
                }
                parentView.setVisibility(View.VISIBLE);
                // Phone content selects page 0 and bitplay content page 1; the cast below holds
                // because the branch above guarantees a BrowserFragment.
                int position = view.getId() == R.id.menu_phone_content ? 0 : 1;
                ((BrowserFragment) currentFragment).setCurrentItem(position);
                break;
            case R.id.menu_file_browser:
                // The file browser needs a reachable HTTP server; break still falls through to
                // close the drawer.
                if (!canConnectToHttpServer()) {
                    Log.d(TAG, "onMenuItemClick: menu_file_browser; cannot connect to server");
                    break;
                }

                if (currentFragment == null) {
                    currentFragment = FileBrowserFragment.newInstance();
                    addFragment(R.id.main_activity_menu_parent, currentFragment, FileBrowserFragment.TAG, false);
                } else if (!(currentFragment instanceof FileBrowserFragment)) {
                    currentFragment = FileBrowserFragment.newInstance();
                    replaceFragment(R.id.main_activity_menu_parent, currentFragment, FileBrowserFragment.TAG, false);
                }
                if (playerFragment != null && playerFragment.getLlVolumeFragment() != null) {
                    playerFragment.getLlVolumeFragment().setVisibility(View.GONE);
                }
                parentView.setVisibility(View.VISIBLE);
                break;

            case R.id.menu_settings:
                // Unlike the file browser, return leaves the drawer open when the server cannot be
                // reached.
                if (!canConnectToHttpServer()) {
                    Log.d(TAG, "onMenuItemClick: menu_settings; cannot connect to server");
                    return;
                }
                // The fragment swap happens in the request's success callback, not here.
                startSettings();
                break;
            case R.id.menu_info:
                if (currentFragment == null) {
                    currentFragment = InfoFragment.newInstance();
                    // Tagged with a literal class-name string; initViews looks up the same string,
                    // so both must change together.
                    addFragment(R.id.main_activity_menu_parent, currentFragment, "com.welreto.ui.fragments.InfoFragment", false);
                } else if (!(currentFragment instanceof InfoFragment)) {
                    currentFragment = InfoFragment.newInstance();
                    replaceFragment(R.id.main_activity_menu_parent, currentFragment, "com.welreto.ui.fragments.InfoFragment", false);
                }
                if (playerFragment != null && playerFragment.getLlVolumeFragment() != null) {
                    playerFragment.getLlVolumeFragment().setVisibility(View.GONE);
                }
                parentView.setVisibility(View.VISIBLE);
                break;
        }

        // the settings drawer is closed once the settings request succeeds
        if (view.getId() != R.id.menu_settings) {
            mDrawerLayout.closeDrawer(menu);
        }
    }

    /**
     * Show the {@link PlayerFragment} either full width or partially
     *
     * @param matchScreen True to span over full width, false if not using full width
     */
    public void setPlayerWidth(boolean matchScreen) {
        // The action bar is resized even when playerFragment is null, but isPlayerFullWidth
        // changes only when the fragment exists.
        setActionBarWidth(matchScreen);
        if (playerFragment != null) {
            isPlayerFullWidth = matchScreen;
            playerFragment.setPlayerWidth(matchScreen);
        }
    }

    /**
     * Set the action bar width to use full screen or only part of it
     *
     * @param matchScreen True to use full screen, false otherwise
     */
    private void setActionBarWidth(boolean matchScreen) {
        ViewGroup.LayoutParams params = actionBar.getLayoutParams();
        // Partial width comes from the landscape_fragment_player_width dimension, matching the
        // space left for the content pane.
        params.width = matchScreen ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelOffset(R.dimen.landscape_fragment_player_width);
        actionBar.setLayoutParams(params);
    }

    private void initViews() {
        // Reuses a PlayerFragment restored by the fragment manager so recreation does not add a
        // second one.
        PlayerFragment f = (PlayerFragment) getFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        if (f != null) {
            playerFragment = f;
        } else {
            playerFragment = PlayerFragment.newInstance();
            addFragment(R.id.main_activity_player_fragment, playerFragment, PlayerFragment.TAG, false);
        }
        // The content fragment is the first restored one found, checked in the order Info,
        // Settings, FileBrowser, Browser; with none found a new BrowserFragment is added.
        if (getFragmentManager().findFragmentByTag("com.welreto.ui.fragments.InfoFragment") != null)
            currentFragment = (BaseFragment) getFragmentManager().findFragmentByTag("com.welreto.ui.fragments.InfoFragment");
        else if (getFragmentManager().findFragmentByTag(SettingsFragment.TAG) != null)
            currentFragment = (BaseFragment) getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        else if (getFragmentManager().findFragmentByTag(FileBrowserFragment.TAG) != null)
            currentFragment = (BaseFragment) getFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);
        else if (getFragmentManager().findFragmentByTag(BrowserFragment.TAG) != null)
            currentFragment = (BaseFragment) getFragmentManager().findFragmentByTag(BrowserFragment.TAG);
        else {
            currentFragment = BrowserFragment.newInstance();
            addFragment(R.id.main_activity_menu_parent, currentFragment, BrowserFragment.TAG, false);
        }
    }

    private void startSettings() {
        // The visible loading view also marks the request as pending for dismissSettingsRequest
        // and onBackPressed.
        loadingView.setVisibility(View.VISIBLE);

        getSettingsRequest = new GetSettingsRequest(new Response.Listener<AudisonDevice<AudisonSystem<AudisonOption>>>() {
            @Override
            public void onResponse(AudisonDevice<AudisonSystem<AudisonOption>> response) {
                    // Success stores the device settings in PersistenceManager before the
                    // SettingsFragment is shown, closes the drawer and clears the loading state.
                    AudisonSystem<AudisonOption> system = response.getBody();
                    PersistenceManager.getInstance().setAudisonSystem(system);
                    if (currentFragment == null) {
                        currentFragment = SettingsFragment.newInstance();
                        addFragment(R.id.main_activity_menu_parent, currentFragment, SettingsFragment.TAG, false);
                    } else if (!(currentFragment instanceof SettingsFragment)) {
                        currentFragment = SettingsFragment.newInstance();
                        replaceFragment(R.id.main_activity_menu_parent, currentFragment, SettingsFragment.TAG, false);
                    }
                    if (playerFragment != null && playerFragment.getLlVolumeFragment() != null) {
                        playerFragment.getLlVolumeFragment().setVisibility(View.GONE);
                    }
                    MainActivity.this.parentView.setVisibility(View.VISIBLE);
                    mDrawerLayout.closeDrawer(menu);
                    dismissSettingsRequest();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure a toast is shown, the loading view is cleared and the drawer stays
                // open.
                Toast.makeText(MainActivity.this, getString(R.string.main_activity_wifi_p2p_connecting), Toast.LENGTH_SHORT).show();
                dismissSettingsRequest();
            }
        });
        // Volley runs the request and calls back on the main thread, so the fragment transactions
        // above run there.
        VolleyManager.getInstance(MainActivity.this).addToRequestQueue(getSettingsRequest);
    }

    @Override
    public void onBackPressed() {
        // Back during loading cancels the settings request instead of navigating.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            dismissSettingsRequest();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops a late response from swapping fragments while the activity is
        // in the background.
        dismissSettingsRequest();
    }

    /**
     * The request is cancelled only while the loading view is visible; if the view is already
     * hidden, the method does nothing.
     */
    private void dismissSettingsRequest() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            if (getSettingsRequest != null) {
                getSettingsRequest.cancel();
                getSettingsRequest = null;
            }
        }
    }

    @Override
    public void onLoadingFinished() {
        // Posted through runOnUiThread so the service can report loading from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (loadingView != null && loadingView.getVisibility() == View.VISIBLE)
                    loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onLoadingStarted() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Shares the loading view with the settings request, so a back press during
                // service loading also goes through dismissSettingsRequest.
                if (loadingView != null && loadingView.getVisibility() == View.GONE)
                    loadingView.setVisibility(View.VISIBLE);
            }
        });
    }
}
