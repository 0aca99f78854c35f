/*
 * Keeps a UPnP media connection to one server and one renderer, driven by Wi-Fi and Wi-Fi Direct
 * broadcasts. Both receivers feed handleConnectionChange, which turns events into a
 * WiFiConnectionState and then either tears everything down or starts connecting. Connecting binds
 * the UPnP service, registers a local media server, adds a registry listener and posts a delayed
 * search. When matching server and renderer devices are found, DMCControlService is bound and
 * given all three devices, followed by a firmware check or a main-screen broadcast. Failures stop
 * control, clear shared device fields and flags, unbind both services and broadcast a dialog text.
 */
package com.welreto.dlna.device_connection;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.constants.IntentKeys;
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmp.DeviceItem;
import com.welreto.dlna.dms.MediaServer;
import com.welreto.manager.PersistenceManager;
import com.welreto.manager.SettingsManager;
import com.welreto.network.NetworkUtils;
import com.welreto.network.requests.GetFirmwareRequest;
import com.welreto.network.responses.FirmwareResponse;
import com.welreto.network.volley.VolleyManager;
import com.welreto.utils.AppUtils;
import com.welreto.utils.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Clients reach this instance through WiFiConnectionBinder, and UI reactions go out only as local
 * broadcasts, so the service holds the connection state and activities just listen.
 */
public class WiFiConnectionService extends Service {

    private static final String TAG = AppConstants.APP_TAG + WiFiConnectionService.class.getSimpleName();
    /**
     * Delay in milliseconds between registering the registry listener and sending the search,
     * applied through mHandler.postDelayed in searchUpnpDevices.
     */
    private static final int WAIT_FOR_SEARCH_TIME = 1500;
    /**
     * Delay in milliseconds before connectToWiFi is retried after the local address lookup throws
     * UnknownHostException.
     */
    private static final int WAIT_FOR_IP_TIME = 4500;

    /**
     * Returned by onBind to every client; getService hands back this same service object.
     */
    private final IBinder mBinder = new WiFiConnectionBinder();
    private DMCControlService dmcControlService;
    /**
     * Server chosen by the registry listener. Together with dmrItem and localMediaServerDevice it
     * must be non-null before setupDMCControlService configures control; all three are nulled by
     * clearAudisonConnection.
     */
    private DeviceItem dmsItem;
    private DeviceItem dmrItem;
    private DeviceItem localMediaServerDevice;
    /**
     * Built once per UPnP binding, only while null; clearing it on teardown makes the next
     * onServiceConnected create and register a fresh one.
     */
    private MediaServer mediaServer;
    /**
     * Bound to the main looper, so the retry and search runnables run on the main thread even when
     * a worker thread posts them.
     */
    private Handler mHandler;
    /**
     * Starts as WI_FI_NOT_ENABLED, so a first "Wi-Fi disabled" broadcast equals the current state
     * and handleConnectionChange does nothing with it.
     */
    private WiFiConnectionState wiFiConnectionState = WiFiConnectionState.WI_FI_NOT_ENABLED;

    /**
     * Every server and renderer seen since the last clear; the contains checks keep a repeated
     * announcement of an equal DeviceItem from being considered twice.
     */
    private ArrayList<DeviceItem> dmsList = new ArrayList<>();
    private ArrayList<DeviceItem> dmrList = new ArrayList<>();
    /**
     * Set only once setupDMCControlService completes; connectToAudison checks it so the same pair
     * is not set up twice, and clearAudisonConnection resets it.
     */
    private AtomicBoolean isConnectedToAudison = new AtomicBoolean(false);
    /**
     * Makes addUpnpDevicesListener a no-op while a listener is registered;
     * removeUpnpDevicesListener always clears it.
     */
    private AtomicBoolean isDeviceListerAdded = new AtomicBoolean(false);
    /**
     * True only between a non-null onServiceConnected and unbinding, so unbindService is called
     * only for a live binding.
     */
    private AtomicBoolean isdmcControlServiceBind = new AtomicBoolean(false);
    private DeviceListRegistryListener deviceListRegistryListener;
    private WiFiBroadcastReceiver wiFiBroadcastReceiver;
    private WiFiDirectBroadcastReceiver wiFiDirectBroadcastReceiver;
    private AndroidUpnpService uPnPService;

    /**
     * Restarts the listener's 20 second timeout before each search, so the timeout counts from the
     * moment the search is sent and not from listener creation. With no UPnP service or control
     * point it only logs, and no search or timeout starts.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (uPnPService != null && uPnPService.getControlPoint() != null) {
                Log.d(TAG, "searchRunnable called. will call search");

                if (deviceListRegistryListener != null) {
                    deviceListRegistryListener.resetTimer();
                }

                // STAllHeader asks every UPnP device on the network to answer; answers reach
                // DeviceListRegistryListener through the registry.
                uPnPService.getControlPoint().search(new STAllHeader());
            } else {
                Log.e(TAG, "searchRunnable() called with: uPnPService = [" + uPnPService + " ]");
            }
        }
    };

    /**
     * Guards unbindFromUpnpService so unbindService and stopService run only after a successful
     * connection.
     */
    private AtomicBoolean isuPnPServiceBinded = new AtomicBoolean(false);
    //region Service Connections

    private ServiceConnection upnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected() upnpServiceConnection called with: name = [" + name + "], service = [" + service + "]");
            uPnPService = (AndroidUpnpService) service;

            // A null binder is treated like a lost network: handleNotConnected tears down and
            // shows the connect dialog.
            if (uPnPService == null) {
                handleNotConnected();
            } else {
                isuPnPServiceBinded.set(true);

                // The local server is created once per binding: its address is saved for other
                // components, its device is added to the registry, and it is wrapped in a
                // DeviceItem that setupDMCControlService later needs as the local server.
                if (mediaServer == null) {
                    Log.d(TAG, "onServiceConnected() called: create mediaServer and localMediaServerDevice");
                    mediaServer = new MediaServer();
                    PersistenceManager.getInstance().setMediaServerAddress(mediaServer.getAddress());
                    uPnPService.getRegistry().addDevice(mediaServer.getDevice());
                    localMediaServerDevice = new DeviceItem(mediaServer.getDevice());
                }

                // Resumes the flow that triggered the bind; with uPnPService now set,
                // connectToAudisonDevice goes on to the listener and the search instead of binding
                // again.
                connectToAudisonDevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() - uPnPService - called with: name = [" + name + "]");
            // Clearing the reference makes the next connectToAudisonDevice call bind afresh.
            uPnPService = null;
            isuPnPServiceBinded.set(false);
        }
    };
    /**
     * Retry hook posted by connectToWiFi; every accepted state change removes it so a stale retry
     * cannot run in a new state.
     */
    private Runnable connectToWifiRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "connectToWifiRunnable called");
            connectToWiFi();
        }
    };
    /**
     * Binding is started by connectToAudison or setupDMCControlService whenever dmcControlService
     * is null; this callback finishes the job by calling setupDMCControlService again.
     */
    private ServiceConnection mDMCServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected() mDMCServiceConnection called with: componentName = [" + componentName + "], iBinder = [" + iBinder + "]");
            // The cast relies on DMCControlService running in this process and returning its own
            // binder type.
            DMCControlService.DMCControlBinder binder = (DMCControlService.DMCControlBinder) iBinder;

            // get service
            dmcControlService = binder.getService();
            if (dmcControlService == null) {
                Log.d(TAG, "dmcControlService is null");
            } else {
                isdmcControlServiceBind.set(true);

                setupDMCControlService();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected() - mDMCServiceConnection - called with: componentName = [" + componentName + "]");
            // Dropping the reference makes the next connectToAudison or setupDMCControlService
            // call bind again.
            dmcControlService = null;
            isdmcControlServiceBind.set(false);
        }
    };
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the receivers are registered, because their callbacks can post to it.
        mHandler = new Handler(getMainLooper());

        IntentFilter wiFiP2PIntentFilter = new IntentFilter();
        wiFiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wiFiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wiFiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wiFiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // The constructor starts peer discovery at once, so discovery begins as soon as the
        // service is created.
        wiFiDirectBroadcastReceiver = new WiFiDirectBroadcastReceiver();
        registerReceiver(wiFiDirectBroadcastReceiver, wiFiP2PIntentFilter);

        IntentFilter wiFiIntentFilter = new IntentFilter();
        wiFiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wiFiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        wiFiBroadcastReceiver = new WiFiBroadcastReceiver();
        // Both receivers are unregistered in onDestroy; their events all flow into
        // handleConnectionChange.
        registerReceiver(wiFiBroadcastReceiver, wiFiIntentFilter);
    }

    /**
     * Synchronized on the service so state changes and connectToAudisonDevice do not interleave.
     * Example: with the current state WI_FI_DIRECT_CONNECTED, an incoming WI_FI_CONNECTED or
     * WI_FI_ENABLED_NOT_CONNECTED is dropped, while WI_FI_NOT_ENABLED or WI_FI_DIRECT_ENABLED is
     * accepted and replaces it.
     */
    private synchronized void handleConnectionChange(WiFiConnectionState wiFiConnectionState) {
        Log.d(TAG, "handleConnectionChange() called with: wiFiConnectionState = [" + wiFiConnectionState + "], old_wiFiConnectionState = [ " + this.wiFiConnectionState + "]");

        // A repeated state is ignored, so duplicate broadcasts do not restart the connection or
        // show the dialog again.
        if (!wiFiConnectionState.equals(this.wiFiConnectionState)) {
            if (wiFiConnectionState.equals(WiFiConnectionState.WI_FI_ENABLED_NOT_CONNECTED) && this.wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED)) {
                Log.d(TAG, "handleConnectionChange: we must handle the wifi direct connection and igonre the wifi enable state ");
            } else if (wiFiConnectionState.equals(WiFiConnectionState.WI_FI_CONNECTED) && this.wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED)) {
                Log.d(TAG, "handleConnectionChange: already connected to wifi direct, ignore wifi connected state");
            } else {
                // Stored before the handlers run, so the worker thread in connectToWiFi and
                // connectToAudisonDevice read the new state.
                this.wiFiConnectionState = wiFiConnectionState;
                Log.d(TAG, "handleConnectionChange() called with: wiFiConnectionState = [" + wiFiConnectionState + "]");
                if (mHandler != null) {
                    // Pending retry and search callbacks from the previous state are dropped
                    // before the new state acts.
                    mHandler.removeCallbacks(connectToWifiRunnable);
                    mHandler.removeCallbacks(searchRunnable);
                }
                switch (wiFiConnectionState) {
                    case WI_FI_NOT_ENABLED:
                        handleNoWiFiEnabled();
                        break;
                    case WI_FI_ENABLED_NOT_CONNECTED:
                        handleNotConnected();
                        break;
                    case WI_FI_CONNECTED:
                        handleWiFiEnabled();
                        break;
                    // Direct states are only recorded here; the Wi-Fi Direct receiver does the
                    // actual connecting.
                    case WI_FI_DIRECT_ENABLED:
                    case WI_FI_DIRECT_CONNECTED:
                        break;
                    default:
                        Log.d(TAG, "handleConnectionChange() called with: wiFiConnectionState = [" + wiFiConnectionState + "]");
                        break;
                }
            }
        }
    }

    /**
     * Read without the lock, so a caller can see a value that is about to change.
     */
    public WiFiConnectionState getWiFiConnectionState() {
        return wiFiConnectionState;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");

        // Asks the system to recreate the service after it is killed; the intent itself is not
        // used.
        return START_STICKY;
    }

    /**
     * With Wi-Fi off or no WifiManager, it reports WI_FI_NOT_ENABLED, which tears down if the
     * state changes. Otherwise a worker thread resolves the phone's address, because host-name
     * lookups must not run on the main thread. A null WifiInfo starts nothing and schedules no
     * retry.
     */
    private void connectToWiFi() {
        Log.d(TAG, "connectToWiFi() called");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            Log.d(TAG, "connectToWiFi() called; wifi not enabled");
            handleConnectionChange(WiFiConnectionState.WI_FI_NOT_ENABLED);
        } else {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int ipAddress = wifiInfo.getIpAddress();

                            // The address from AppUtils is preferred; the integer from WifiInfo is
                            // only a fallback.
                            InetAddress inetAddress = AppUtils.getLocalIPAddress();
                            if (inetAddress == null) {
                                inetAddress = InetAddress.getByName(Formatter.formatIpAddress(ipAddress));
                            }

                            // Checked again on the worker thread because a Wi-Fi Direct connection
                            // may have arrived meanwhile; in that case the p2p address stored by
                            // handlerWiFiP2pConnectionChanged is kept.
                            if (!wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED)) {
                                SettingsManager.getInstance().setPhoneHostAddress(inetAddress.getHostAddress());
                                // getHostName may do a reverse lookup, which is a further reason
                                // this runs off the main thread.
                                SettingsManager.getInstance().setPhoneHostName(inetAddress.getHostName());
                                Log.d(TAG, "connectToWiFi() called and has: hostAddress: [ " + inetAddress.getHostAddress() + " ], hostName:" + inetAddress.getHostName() + " ]");

                                connectToAudisonDevice();
                            }

                        } catch (UnknownHostException e) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.fail_ip_address), Toast.LENGTH_LONG).show();
                            // The retry is posted to the main handler, so a state change before it
                            // fires cancels it.
                            if (mHandler != null)
                                mHandler.postDelayed(connectToWifiRunnable, WAIT_FOR_IP_TIME);
                        }
                    }
                })).start();
            }
        }
    }

    /**
     * The listener is removed while uPnPService is still set, because removeUpnpDevicesListener
     * needs the registry. Stopping AndroidUpnpServiceImpl after unbinding lets the UPnP stack shut
     * down; if the reference is already null, for example after onServiceDisconnected, nothing is
     * unbound.
     */
    private void unbindFromUpnpService() {
        Log.d(TAG, "unbindFromUpnpService() called");
        if (uPnPService != null) {
            removeUpnpDevicesListener();
            uPnPService = null;
            if (isuPnPServiceBinded.get()) {
                getApplicationContext().unbindService(upnpServiceConnection);
                stopService(new Intent(getApplicationContext(), AndroidUpnpServiceImpl.class));
                isuPnPServiceBinded.set(false);
            }
        }
    }

    /**
     * Does nothing while a reference exists; the outcome arrives later in
     * upnpServiceConnection.onServiceConnected, which calls connectToAudisonDevice again.
     */
    private void bindToUpnpService() {
        Log.d(TAG, "bindToUpnpService() called");
        if (uPnPService == null) {
            Intent upnpServiceIntent = new Intent(getApplicationContext(), AndroidUpnpServiceImpl.class);
            if (!getApplicationContext().bindService(upnpServiceIntent, upnpServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Unable to bind to UpnpService");
            }
        }
    }

    /**
     * connect to audison device, add remove upnp device listeners and call search
     */
    private synchronized void connectToAudisonDevice() {
        String wifiSSID = getWifiName();
        Log.d(TAG, "connectToAudisonDevice() called with: wifiSSID = [" + wifiSSID + "], wiFiConnectionState = [" + wiFiConnectionState + "]");

        if (uPnPService == null) {
            Log.d(TAG, "connectToAudisonDevice() uPnPService == null");
            bindToUpnpService();
        } else {
            // A Wi-Fi Direct link has no SSID, so that state alone is enough to proceed.
            if (wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED) || !TextUtils.isEmpty(wifiSSID)) {
                Log.d(TAG, "connectToAudisonDevice() called - will connect");

                // Removal comes first because addUpnpDevicesListener does nothing while
                // isDeviceListerAdded is set; this way each call gets a fresh listener with no
                // running timer.
                removeUpnpDevicesListener();
                addUpnpDevicesListener();
                // The search fires 1500 ms later on the main thread, unless a state change removes
                // it first.
                searchUpnpDevices();
            } else {
                if (wiFiConnectionState.equals(WiFiConnectionState.WI_FI_ENABLED_NOT_CONNECTED) ||
                        wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_ENABLED)) {
                    handleNotConnected();
                }
            }
        }
    }

    /**
     * get the connected wifi name if wifi connected
     */
    private String getWifiName() {
        Log.d(TAG, "getWifiName() called");
        String ssid;

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();

            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    ssid = wifiInfo.getSSID();
                    return ssid;
                }
            }
        }

        return null;
    }

    /**
     * Used for every "no usable connection" case: a lost link, a missing UPnP binding, the
     * discovery timeout, or no p2p address.
     */
    private void handleNotConnected() {
        Log.d(TAG, "handleNotConnected() called");
        handleShowDialogMessage(R.string.connect_Audison_wifi);
    }

    private void handleNoWiFiEnabled() {
        Log.d(TAG, "handleNoWiFiEnabled() called");
        handleShowDialogMessage(R.string.enable_wifi);
    }

    private void handleNoFirmware() {
        Log.d(TAG, "handleNoFirmware() called");
        handleShowDialogMessage(R.string.firmware_error);
    }

    /**
     * Stops the control service, clears all connection state including both service bindings, then
     * broadcasts HANDLE_NO_CONNECTION_ACTION carrying the text under DIALOG_TEXT_TAG. Any later
     * connect starts again from binding the UPnP service.
     */
    private void handleShowDialogMessage(int textResourceId) {
        Log.d(TAG, "handleNoWiFiEnabled() called");

        if (dmcControlService != null) {
            // Stopped before clearAudisonConnection, because that unbinds and nulls
            // dmcControlService.
            dmcControlService.stop();
        }

        clearAudisonConnection();

        Bundle bundle = new Bundle();
        bundle.putString(IntentKeys.DIALOG_TEXT_TAG, getString(textResourceId));

        sendLocalBroadcast(IntentKeys.HANDLE_NO_CONNECTION_ACTION, bundle);
    }


    /**
     * DMC is unbound first, then UPnP, which removes the listener while the registry is still
     * reachable. The final removeUpnpDevicesListener then finds uPnPService null, so only the
     * timer cancel and the flag reset take effect.
     */
    private void clearAudisonConnection() {
        Log.d(TAG, "clearAudisonConnection() called");
        isConnectedToAudison.set(false);
        dmrItem = null;
        dmsItem = null;
        mediaServer = null;
        localMediaServerDevice = null;
        unbindFromDMCControlService();
        unbindFromUpnpService();

        // The lists are recreated if null and emptied otherwise, so the next discovery round sees
        // every device as new.
        if (dmrList == null)
            dmrList = new ArrayList<>();
        else
            dmrList.clear();

        if (dmsList == null)
            dmsList = new ArrayList<>();
        else
            dmsList.clear();

        //remove device listeners
        removeUpnpDevicesListener();
    }

    /**
     * An open alert is dismissed before connectToWiFi, which may show the "not enabled" alert
     * straight away.
     */
    private void handleWiFiEnabled() {
        Log.d(TAG, "handleWiFiEnabled() called");

        sendLocalBroadcast(IntentKeys.DISMISS_DIALOG_ACTION);

        connectToWiFi();
    }

    /**
     * LocalBroadcastManager delivers only inside this app; extras are added only when a bundle is
     * given.
     */
    private void sendLocalBroadcast(String action, Bundle bundle) {
        Log.d(TAG, "sendLocalBroadcast() called");
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String action) {
        sendLocalBroadcast(action, null);
    }

    /**
     * Only schedules the search; the actual search happens in searchRunnable.
     */
    private void searchUpnpDevices() {
        Log.d(TAG, "searchUpnpDevices() called");
        if (mHandler != null)
            mHandler.postDelayed(searchRunnable, WAIT_FOR_SEARCH_TIME);
    }

    /**
     * Creates a new listener each time the flag is clear, replacing the field. With no UPnP
     * service it tears down through handleNotConnected and leaves the flag unset.
     */
    private void addUpnpDevicesListener() {
        Log.d(TAG, "addUpnpDevicesListener() called with isDeviceListerAdded = [ " + isDeviceListerAdded.get() + " ]");

        if (!isDeviceListerAdded.get()) {
            deviceListRegistryListener = new DeviceListRegistryListener();

            if (uPnPService != null) {
                Log.d(TAG, "addUpnpDevicesListener: size before: " + uPnPService.getRegistry().getListeners().size());

                if (!uPnPService.getRegistry().getListeners().contains(deviceListRegistryListener)) {
                    uPnPService.getRegistry().addListener(deviceListRegistryListener);
                }

                // The flag is set only on the path where the registry accepted the listener.
                isDeviceListerAdded.set(true);
                Log.d(TAG, "addUpnpDevicesListener: size after: " + uPnPService.getRegistry().getListeners().size());
            } else {
                handleNotConnected();
                Log.e(TAG, "addUpnpDevicesListener() called with: uPnPService = [ null ]");
            }


        }
    }

    /**
     * Always clears the flag and cancels the listener's timeout, even when nothing was registered.
     */
    public void removeUpnpDevicesListener() {
        // Uses the current listener field, which addUpnpDevicesListener may already have replaced.
        Log.d(TAG, "removeUpnpDevicesListener() called");

        if (uPnPService != null && uPnPService.getRegistry() != null && deviceListRegistryListener != null) {
            Log.d(TAG, "removeUpnpDevicesListener: size: " + uPnPService.getRegistry().getListeners().size());
            uPnPService.getRegistry().removeListener(deviceListRegistryListener);
            Log.d(TAG, "removeUpnpDevicesListener: size: after" + uPnPService.getRegistry().getListeners().size());
        }
        if (deviceListRegistryListener != null) {
            deviceListRegistryListener.cancelTimer();
        }

        isDeviceListerAdded.set(false);
    }

    /**
     * Sends the request through Volley and handles it in three ways. A response whose version
     * equals FIRMWARE_CURRENT_VERSION sets HTTP status true and opens the main screen. Any other
     * or null response sets it false and tears down with the firmware dialog. A network error sets
     * it false but still opens the main screen.
     */
    private void checkFirmwareVersion() {
        Log.d(TAG, "checkFirmwareVersion() called");

        GetFirmwareRequest getFirmwareRequest = new GetFirmwareRequest(new Response.Listener<FirmwareResponse>() {
            @Override
            public void onResponse(FirmwareResponse response) {
                Log.d(TAG, "checkFirmwareVersion(): onResponse() called with: response = [" + response + "]");

                if (response != null && response.getFirmwareVersion().equals(AppConstants.FIRMWARE_CURRENT_VERSION)) {
                    SettingsManager.getInstance().setHttpStatus(true);
                    sendLocalBroadcast(IntentKeys.SHOW_MAIN_ACTIVITY_ACTION);
                } else {
                    SettingsManager.getInstance().setHttpStatus(false);
                    handleNoFirmware();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "checkFirmwareVersion(): onErrorResponse() called with: error = [" + error + "]");
                SettingsManager.getInstance().setHttpStatus(false);
                sendLocalBroadcast(IntentKeys.SHOW_MAIN_ACTIVITY_ACTION);
            }
        });

        VolleyManager.getInstance(getApplicationContext()).addToRequestQueue(getFirmwareRequest);
    }

    /**
     * unbindService runs only when the flag shows a live binding, but the reference is always
     * cleared when present.
     */
    private void unbindFromDMCControlService() {
        Log.d(TAG, "unbindFromDMCControlService() called");
        if (dmcControlService != null) {
            if (isdmcControlServiceBind.get()) {
                getApplicationContext().unbindService(mDMCServiceConnection);
                isdmcControlServiceBind.set(false);
            }

            dmcControlService = null;
        }
    }

    /**
     * Returns early when a reference exists; otherwise the outcome arrives in
     * mDMCServiceConnection, which calls setupDMCControlService.
     */
    private void bindToDMCControlService() {
        Log.d(TAG, "bindToDMCControlService() called");

        if (dmcControlService != null) {
            Log.d(TAG, "bindToDMCControlService() called with dmcControlService already binded");
            return;
        }

        Intent dmcControlServiceIntent = new Intent(getApplicationContext(), DMCControlService.class);
        if (!getApplicationContext().bindService(dmcControlServiceIntent, mDMCServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to DMCControlService");
        }
    }

    /**
     * Can be entered from connectToAudison or from the DMC bind callback. If any of the three
     * devices is missing, discovery restarts through connectToAudisonDevice; if the control
     * service is missing, it binds and returns, and the bind callback calls this method again.
     */
    private void setupDMCControlService() {
        Log.d(TAG, "setupDMCControlService() called");

        Log.d(TAG, "setupDMCControlService: dmrItem = [" + dmrItem + "], dmsItem = [" + dmsItem + "], localMediaServerDevice = [" + localMediaServerDevice + "]");

        if (dmrItem == null || dmsItem == null || localMediaServerDevice == null) {
            connectToAudisonDevice();
            return;
        }

        if (dmcControlService == null) {
            Log.e(TAG, "setupDMCControlService() called with dmcControlService = [null]");
            bindToDMCControlService();
            return;
        }

        //cancel timer
        if (deviceListRegistryListener != null) {
            // Cancelled so the 20 second check cannot tear down a connection that has just been
            // set up.
            deviceListRegistryListener.cancelTimer();
        }

        dmcControlService.setLocalServerDevice(localMediaServerDevice);
        dmcControlService.setRemoteRendererDevice(dmrItem);
        dmcControlService.setRemoteServerDevice(dmsItem);

        String audisonIp = dmsItem.getDevice().getDetails().getBaseURL().getHost();

        SettingsManager.getInstance().setAudisonIpAddress(audisonIp);
        Log.d(TAG, "setupDMCControlService() called with: audisonIp = [" + audisonIp + "]");

        // These four calls run in this order every time a pair is set up, so state from an earlier
        // pair is cleared before setSubscriber.
        dmcControlService.resetData();
        dmcControlService.stop();
        dmcControlService.shutdownAvTransportCallback();
        dmcControlService.setSubscriber();

        // Set before the listener is removed, so any connectToAudison call still under way sees
        // the connection as done.
        isConnectedToAudison.set(true);

        // Discovery ends here; later device announcements no longer reach this service.
        removeUpnpDevicesListener();

        // Only a host contained in the base URL gets the firmware check. Any other host sets HTTP
        // status false and goes straight to the main screen.
        if (NetworkUtils.getURL().contains(audisonIp)) {
            Log.d(TAG, "setupDMCControlService() called: not audison host = [" + audisonIp + "]");
            checkFirmwareVersion();
        } else {
            SettingsManager.getInstance().setHttpStatus(false);
            Log.d(TAG, "setupDMCControlService() called: audison host = [" + audisonIp + "]");
            sendLocalBroadcast(IntentKeys.SHOW_MAIN_ACTIVITY_ACTION);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        super.onDestroy();

        // Pairs with the registrations in onCreate; pending handler callbacks are removed after
        // unbinding so none can restart a connection.
        unregisterReceiver(wiFiBroadcastReceiver);
        unregisterReceiver(wiFiDirectBroadcastReceiver);
        unbindFromDMCControlService();
        unbindFromUpnpService();

        if (mHandler != null) {
            mHandler.removeCallbacks(connectToWifiRunnable);
            mHandler.removeCallbacks(searchRunnable);
        }
        mediaServer = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");
        // Stops the service when the app's task is removed, which leads to onDestroy and full
        // cleanup despite START_STICKY.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    //region binder classes

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, so all bound components share one connection state.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called with: intent = [" + intent + "]");
        return super.onUnbind(intent);
    }

    /**
     * Ordered from no Wi-Fi to a Wi-Fi Direct link; the two direct states take priority over
     * infrastructure Wi-Fi events in handleConnectionChange.
     */
    public enum WiFiConnectionState {
        WI_FI_NOT_ENABLED, WI_FI_ENABLED_NOT_CONNECTED, WI_FI_CONNECTED, WI_FI_DIRECT_ENABLED, WI_FI_DIRECT_CONNECTED
    }

    /**
     * getService returns the outer instance, which works only for clients in the same process.
     */
    public class WiFiConnectionBinder extends Binder {
        public WiFiConnectionService getService() {
            return WiFiConnectionService.this;
        }
    }
    //endregion

    //region Broadcast Receivers

    /**
     * This Will handle the upnp callbacks and handle finding the audison devices
     */
    private class DeviceListRegistryListener extends DefaultRegistryListener {
        /**
         * Milliseconds from the last resetTimer call until the check that both server and renderer
         * were found.
         */
        private static final long TIMER_TASK_WAIT_TIME = 20000L;

        private final String TAG = AppConstants.APP_TAG + DeviceListRegistryListener.class.getSimpleName();
        /**
         * Keeps concurrent resetTimer calls from each creating a Timer.
         */
        private final Object handlerLock = new Object();
        private Timer timer;
        private TimerTask timerTask;

        /**
         * Replaces any running timer with a one-shot check. Example: the search resets it at t=0,
         * a matching server resets it at t=3 s, and no renderer ever appears; at t=23 s dmrItem is
         * still null and handleNotConnected tears down.
         */
        private void resetTimer() {
            synchronized (handlerLock) {
                Log.d(TAG, "resetTimer() called");
                cancelTimer();

                // A cancelled java.util.Timer cannot schedule again, so each reset needs a new
                // Timer and its thread.
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (dmrItem == null || dmsItem == null) {
                            Log.e(TAG, "resetTimer() called with: dmrItem = [" + dmrItem + "], dmsItem = [" + dmsItem + "]");
                            handleNotConnected();
                        } else {
                            Log.d(TAG, "resetTimer() called. dmrItem and dmsItem = found.");
                        }
                    }
                };

                timer.schedule(timerTask, TIMER_TASK_WAIT_TIME);
            }
        }

        /**
         * Does nothing when no timer exists; cancel stops the background thread and purge drops
         * cancelled tasks.
         */
        private void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            Log.d(TAG, "remoteDeviceAdded() called with: registry = [" + registry + "], device = [" + device + "]");

            addAudisonDevice(device);
        }

        /**
         * Handles only devices whose namespace and type match the server or renderer constants;
         * anything else is ignored. Only the first match whose first label entry contains
         * AUDISON_DEVICE_NAME is chosen for each role. Non-matching servers and renderers are
         * still recorded in the lists.
         */
        private void addAudisonDevice(RemoteDevice device) {
            if (device.getType().getNamespace().equals(AppConstants.UPNP_SCHEMAS) && device.getType().getType().equals(AppConstants.MEDIA_SERVER_DEVICE_TYPE)) {
                DeviceItem display = new DeviceItem(device, device.getDetails().getFriendlyName(), device.getDisplayString(), getString(R.string.remote) + device
                        .getType().getDisplayString());
                if (!dmsList.contains(display) && display != localMediaServerDevice) {
                    dmsList.add(display);
                    if (dmsItem == null && display.getLabel()[0].contains(AppConstants.AUDISON_DEVICE_NAME)) {
                        Log.d(TAG, "addAudisonDevice: BitPlay Server found");

                        // Finding one role gives another full 20 seconds to find the other.
                        resetTimer();
                        dmsItem = display;
                        // Safe to call after finding only one role; connectToAudison proceeds only
                        // when both are set.
                        connectToAudison();
                    }
                }
            }

            // Same rule for renderers, with no comparison against the local server.
            if (device.getType().getNamespace().equals(AppConstants.UPNP_SCHEMAS) && device.getType().getType().equals
                    (AppConstants.MEDIA_RENDERER_DEVICE_TYPE)) {
                DeviceItem display = new DeviceItem(device, device.getDetails().getFriendlyName(), device.getDisplayString(), getString(R.string.remote) + device
                        .getType().getDisplayString());
                if (!dmrList.contains(display)) {
                    dmrList.add(display);
                    if (dmrItem == null && display.getLabel()[0].contains(AppConstants.AUDISON_DEVICE_NAME)) {
                        Log.d(TAG, "addAudisonDevice: BitPlay Renderer found");
                        resetTimer();
                        dmrItem = display;
                        connectToAudison();
                    }
                }
            }
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            Log.d(TAG, "remoteDeviceRemoved() called with: registry = [" + registry + "], device = [" + device + "]");
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            Log.d(TAG, "remoteDeviceDiscoveryStarted() called with: registry = [" + registry + "], device = ["
                    + device + "]");
            super.remoteDeviceDiscoveryStarted(registry, device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            Log.d(TAG, "remoteDeviceDiscoveryFailed() called with: registry = [" + registry + "], device " +
                    "= ["
                    + device + "], ex = [" + ex + "]");
            super.remoteDeviceDiscoveryFailed(registry, device, ex);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            Log.d(TAG, "localDeviceAdded() called with: registry = [" + registry + "], device = ["
                    + device + "]");
            super.localDeviceAdded(registry, device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            Log.d(TAG, "localDeviceRemoved() called with: registry = [" + registry + "], device = ["
                    + device + "]");
            super.localDeviceRemoved(registry, device);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
            Log.d(TAG, "remoteDeviceUpdated() called with: registry = [" + registry + "], device = [" +
                    device + "]");
            super.remoteDeviceUpdated(registry, device);
            // A device already in the registry before this listener was added triggers no add
            // event, so running updates through the same check lets it still be chosen when it
            // re-announces.
            addAudisonDevice(device);
        }

        @Override
        public void deviceAdded(Registry registry, Device device) {
            Log.d(TAG, "deviceAdded() called with: registry = [" + registry + "], device = [" + device
                    + "]");
            super.deviceAdded(registry, device);
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            Log.d(TAG, "deviceRemoved() called with: registry = [" + registry + "], device = [" + device
                    + "]");
            super.deviceRemoved(registry, device);
        }

        /**
         * Synchronized on this listener, not on the service. It dismisses any dialog on every
         * call, then continues only when not yet connected and all three devices are set, either
         * binding DMC or going straight to setup.
         */
        private synchronized void connectToAudison() {
            Log.d(TAG, "connectToAudison() called with: isConnectedToAudison: [ " + isConnectedToAudison.get() + " ], dmsItem: [ " + dmsItem + " ], dmrItem: [ " + dmrItem +
                    " ], localMediaServerDevice: [ " + localMediaServerDevice + " ], dmcControlService: [ " + dmcControlService + " ]");

            sendLocalBroadcast(IntentKeys.DISMISS_DIALOG_ACTION);


            if (!isConnectedToAudison.get() && dmsItem != null && dmrItem != null && localMediaServerDevice != null) {
                if (dmcControlService == null) {
                    Log.e(TAG, "connectToAudison() called with dmcControlService = null");
                    bindToDMCControlService();
                } else {
                    setupDMCControlService();
                }
            }
        }
    }

    /**
     * WIFI_STATE_CHANGED maps disabled to WI_FI_NOT_ENABLED and enabled to
     * WI_FI_ENABLED_NOT_CONNECTED; enabling and disabling transitions are only logged.
     * NETWORK_STATE_CHANGED maps CONNECTED to WI_FI_CONNECTED and every other state to
     * WI_FI_ENABLED_NOT_CONNECTED.
     */
    public class WiFiBroadcastReceiver extends BroadcastReceiver {

        private final String TAG = AppConstants.APP_TAG + WiFiBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            // -1 stands for a missing extra and ends up in the default branch, as does any
            // intermediate state.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "onReceive() called with: wifiState = [ WIFI_STATE_DISABLED ]");
                        handleConnectionChange(WiFiConnectionState.WI_FI_NOT_ENABLED);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "onReceive() called with: wifiState = [ WIFI_STATE_ENABLED ]");
                        handleConnectionChange(WiFiConnectionState.WI_FI_ENABLED_NOT_CONNECTED);
                        break;
                    default:
                        Log.d(TAG, "onReceive() called with: wifiState = [ OTHER: " + wifiState + " ]");
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.CONNECTED.equals(nwInfo.getState())) {
                    Log.d(TAG, "onReceive() called with: Connection Changed = [ connected ]");
                    handleConnectionChange(WiFiConnectionState.WI_FI_CONNECTED);
                } else {
                    Log.d(TAG, "onReceive() called with: Connection Changed = [ not connected ]");
                    handleConnectionChange(WiFiConnectionState.WI_FI_ENABLED_NOT_CONNECTED);
                }
            }
        }
    }

    /**
     * Created in onCreate, and its constructor starts peer discovery. Peer lists trigger a connect
     * to the first peer whose name matches, and a connected p2p group becomes
     * WI_FI_DIRECT_CONNECTED plus a lookup of the phone's p2p IPv4 address.
     */
    public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

        private final String TAG = AppConstants.APP_TAG + WiFiDirectBroadcastReceiver.class.getSimpleName();
        private WifiP2pManager wifiP2pManager;

        private WifiP2pManager.Channel channel;

        public WiFiDirectBroadcastReceiver() {
            initReceiver();
        }

        private void initReceiver() {
            Log.d(TAG, "initReceiver() called");
            wifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(WIFI_P2P_SERVICE);
            // The channel uses the main looper, so the P2P listener callbacks below run on the
            // main thread.
            channel = wifiP2pManager.initialize(getApplicationContext(), getApplicationContext().getMainLooper(), null);

            // Results do not come back here; new peers arrive as WIFI_P2P_PEERS_CHANGED broadcasts
            // handled by handleWifiP2pPeersChanged.
            wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess() called");
                }

                @Override
                public void onFailure(int i) {
                    Log.d(TAG, "onFailure() called with: i = [" + i + "]");
                }
            });
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

            // THIS_DEVICE_CHANGED is registered in onCreate but falls through every branch, so it
            // is ignored.
            if (intent != null) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    handleWifiP2pStateChanged(intent);
                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    handleWifiP2pPeersChanged();
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    handlerWiFiP2pConnectionChanged(intent);
                }
            }
        }

        private void handleWifiP2pStateChanged(Intent intent) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Log.d(TAG, "handleWifiP2pStateChanged() called with: state = [" + state + "]");

            // Only the enabled state is reported; a disabled P2P state changes nothing here.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                handleConnectionChange(WiFiConnectionState.WI_FI_DIRECT_ENABLED);
            }
        }

        /**
         * Ignored while a direct link exists. Otherwise the peer list is requested asynchronously
         * and a connect is started to the first peer whose name contains AUDISON_DEVICE_API; the
         * connection result arrives later as a CONNECTION_CHANGED broadcast.
         */
        private void handleWifiP2pPeersChanged() {
            if (wiFiConnectionState.equals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED)) {
                Log.d(TAG, "handleWifiP2pPeersChanged() called with: wiFiConnectionState = [" + wiFiConnectionState + "]");
            } else {
                if (wifiP2pManager == null) {
                    Log.d(TAG, "handleWifiP2pPeersChanged() called with: wifiP2pManager = [" + wifiP2pManager + "]");
                    // Reinitialising restarts discovery instead of requesting peers, so this event
                    // yields no connect.
                    initReceiver();
                } else {

                    wifiP2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                            Log.d(TAG, "onPeersAvailable() called with: wifiP2pDeviceList = [" + wifiP2pDeviceList + "]");
                            if (wifiP2pDeviceList != null) {
                                for (WifiP2pDevice wifiP2pDevice : wifiP2pDeviceList.getDeviceList()) {
                                    Log.d(TAG, "onPeersAvailable() called with: wifiP2pDeviceList = [" + wifiP2pDevice + "]");
                                    Log.d(TAG, "------------------------------------");
                                    if (wifiP2pDevice != null && wifiP2pDevice.deviceName.contains(AppConstants.AUDISON_DEVICE_API)) {
                                        WifiP2pConfig config = new WifiP2pConfig();
                                        config.deviceAddress = wifiP2pDevice.deviceAddress;
                                        // Sets WPS to the keypad method for the connect request.
                                        config.wps.setup = WpsInfo.KEYPAD;
                                        Log.d(TAG, "onPeersAvailable() called with: deviceAddress = [" + config.deviceAddress + "]");

                                        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

                                            @Override
                                            public void onSuccess() {
                                                Log.d(TAG, "handleWifiP2pPeersChanged() onSuccess() called");
                                            }

                                            @Override
                                            public void onFailure(int reason) {
                                                Log.d(TAG, "handleWifiP2pPeersChanged() onFailure() called with: reason = [" + reason + "]");
                                            }
                                        });

                                        // At most one connect request is made per peer list.
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * A connected group first records WI_FI_DIRECT_CONNECTED, so connectToAudisonDevice later
         * proceeds without an SSID and the infrastructure path in connectToWiFi skips storing its
         * address. A disconnected group only records WI_FI_DIRECT_ENABLED, which tears nothing
         * down by itself.
         */
        private void handlerWiFiP2pConnectionChanged(Intent intent) {
            Log.d(TAG, "handlerWiFiP2pConnectionChanged() called with: intent = [" + intent + "]");
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo == null) {
                Log.d(TAG, "handlerWiFiP2pConnectionChanged() called with: networkInfo = [" + networkInfo + "]");
            } else {
                if (networkInfo.isConnected()) {
                    Log.d(TAG, "handlerWiFiP2pConnectionChanged() called with: networkInfo = [connected]");
                    handleConnectionChange(WiFiConnectionState.WI_FI_DIRECT_CONNECTED);

                    // look up the IPv4 address of the p2p network interface
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InetAddress p2pAddress = null;
                            try {
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                while (interfaces.hasMoreElements()) {
                                    boolean foundP2pAddress = false;
                                    NetworkInterface iface = interfaces.nextElement();

                                    List<InterfaceAddress> interfaceAddresses = iface.getInterfaceAddresses();
                                    // The p2p interface is picked by a "p2p" substring in its
                                    // display name; other interfaces are skipped.
                                    if (iface.getDisplayName() != null && iface.getDisplayName().contains("p2p")) {
                                        if (!interfaceAddresses.isEmpty()) {
                                            Iterator<InterfaceAddress> interfaceAddressIterator = interfaceAddresses.iterator();

                                            while (interfaceAddressIterator.hasNext()) {
                                                InterfaceAddress interfaceAddress = interfaceAddressIterator.next();
                                                InetAddress inetAddress = interfaceAddress.getAddress();
                                                // Four address bytes means IPv4, so an IPv6 address
                                                // such as a fe80:: link-local one (16 bytes) is
                                                // skipped.
                                                if (inetAddress != null && inetAddress.getAddress().length == 4) {
                                                    foundP2pAddress = true;
                                                    p2pAddress = inetAddress;
                                                    Log.d(TAG, "run() called " + inetAddress.getAddress().length);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The search stops at the first p2p interface that has an IPv4
                                    // address.
                                    if (foundP2pAddress) {
                                        Log.d(TAG, "handlerWiFiP2pConnectionChanged() called. Found P2P Address");
                                        break;
                                    }
                                }
                            } catch (SocketException ex) {
                                // After this exception p2pAddress may still be null, and that case
                                // leads to the connect dialog below.
                                ex.printStackTrace();
                            }
                            if (p2pAddress == null) {
                                Log.e(TAG, "handlerWiFiP2pConnectionChanged() called with: no Audison P2P Adress found");
                                // Without a p2p address, the direct link cannot be used, so it
                                // tears down as if not connected.
                                handleNotConnected();
                            } else {
                                sendLocalBroadcast(IntentKeys.DISMISS_DIALOG_ACTION);
                                SettingsManager.getInstance().setPhoneHostAddress(p2pAddress.getHostAddress());
                                SettingsManager.getInstance().setPhoneHostName(p2pAddress.getHostName());
                                Log.d(TAG, "handlerWiFiP2pConnectionChanged() called and has: hostAddress: [ " + p2pAddress.getHostAddress() + " ], hostName:" + p2pAddress.getHostName() + " ]");

                                // This runs on the worker thread and uses the same synchronized
                                // flow as the infrastructure Wi-Fi path.
                                connectToAudisonDevice();
                            }
                        }
                    }).start();
                } else {
                    Log.d(TAG, "handlerWiFiP2pConnectionChanged() called with: networkInfo = [not connected]");
                    handleConnectionChange(WiFiConnectionState.WI_FI_DIRECT_ENABLED);
                }

            }
        }
    }
    //endregion
}
