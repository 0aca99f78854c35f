/*
 * Replaces discoverPeers and requestPeers on WifiP2pManager in Robolectric runs. Both post their
 * callback to the main looper instead of calling it at once, so it runs only when that looper next
 * runs.
 */
package com.welreto;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Part of the host: Robolectric's Wi-Fi P2P manager has no peer discovery, so this one accepts
 * discovery and reports no peers (the box's P2P connection arrives as Android's broadcast).
 */
@Implements(WifiP2pManager.class)
public class WifiP2pHostShadow extends ShadowWifiP2pManager {

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        // An empty WifiP2pDeviceList, so every request finds no peers.
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(new WifiP2pDeviceList()));
    }
}
