/*
 * Checks the app's connection flow end to end against the box process. Each test builds a fresh
 * AndroidHost, sets the phone's Wi-Fi or Wi-Fi Direct state, launches SplashActivity, and runs the
 * host until the expected screen, dialog or service state appears. A LocalBroadcastManager
 * receiver registered before launch counts the connection errors the app reports, so a test can
 * check that a repeated event adds none. Tests that need a box call startBox with a firmware
 * version and reuse one already running with it; the test that needs no box stops it first.
 * tearDown destroys the host's activities and services.
 */
package com.welreto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.welreto.dlna.device_connection.WiFiConnectionService;
import com.welreto.dlna.device_connection.WiFiConnectionService.WiFiConnectionState;
import com.welreto.manager.SettingsManager;
import com.welreto.ui.activities.MainActivity;
import com.welreto.ui.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * A new host for each test; the box process is static and may carry over from an earlier test.
     */
    private AndroidHost host;
    /** The texts of the connection errors the service has reported, in order. */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Registered on the application before any launch, so even the first report is caught; a
        // report without the extra adds null.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra("DIALOG_TEXT_TAG"));
            }
        }, new IntentFilter("com.welreto.handle_no_connection"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown or the latest one is dismissed; String.valueOf turns
        // the CharSequence message into a String.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private boolean showsDialog(int text) {
        String expected = text(text);
        // Waits up to 10 s of real time for the dialog message to equal the string resource.
        return host.runUntil(() -> expected.equals(dialogText()), 10000);
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private WiFiConnectionState state() {
        // service() creates the Wi-Fi service if no launch has done so yet.
        return host.service(WiFiConnectionService.class).getWiFiConnectionState();
    }

    @Test
    public void connectsOverWifiToTheBoxAndOpensTheMainScreen() throws Exception {
        // Version 2.0 is the one the app accepts here; boxWithAnotherFirmware uses 1.0 to get the
        // firmware error.
        AndroidHost.startBox("2.0");
        assertTrue(host.connect());
        // After connecting, the app has recorded a working HTTP link and the box's address.
        assertTrue(SettingsManager.getInstance().getHttpStatus());
        assertEquals("10.77.0.2", SettingsManager.getInstance().getAudisonIpAddress());
    }

    // Job 2: Wi-Fi switched off on the main screen takes the app back to the splash screen.
    @Test
    public void lostConnectionOnTheMainScreenReturnsToSplashWithItsDialog() throws Exception {
        AndroidHost.startBox("2.0");
        assertTrue(host.connect());
        // Disabling sends only the WIFI_STATE_CHANGED broadcast.
        host.setWifi(false, null);
        assertTrue(host.runUntil(() -> host.current() instanceof SplashActivity, 5000));
        assertTrue(showsDialog(R.string.enable_wifi));
    }

    @Test
    public void theSplashActionTakesTheMainScreenBackToSplash() throws Exception {
        AndroidHost.startBox("2.0");
        assertTrue(host.connect());
        // Sent through the application-wide LocalBroadcastManager, which the activity's context
        // resolves to.
        LocalBroadcastManager.getInstance(host.current()).sendBroadcast(new Intent("com.welreto.show_splash_activity"));
        assertTrue(host.runUntil(() -> host.current() instanceof SplashActivity, 5000));
    }

    @Test
    public void wifiStatesShowTheirDialogOnSplashAndRepeatsAreIgnored() {
        // The service starts as "not enabled", so a first "disabled" is a repeat: no dialog.
        host.setWifi(false, null);
        // The disabled broadcast is sticky and set before launch, so it reaches the app as its
        // receivers register.
        host.launch();
        // Runs the host for 1 s with a condition that never holds; the false result is ignored.
        host.runUntil(() -> false, 1000);
        assertEquals(WiFiConnectionState.WI_FI_NOT_ENABLED, state());
        assertNull(dialogText());

        // On without a network: its Wi-Fi and network broadcasts both mean "not connected", one report.
        host.setWifi(true, null);
        assertTrue(showsDialog(R.string.connect_Audison_wifi));
        // The same state, on without a network, comes again; after a second of running there is
        // still only one report.
        host.setWifi(true, null);
        host.runUntil(() -> false, 1000);
        assertEquals(1, reports.size());

        // Switched off while the dialog shows: the same dialog now asks to enable Wi-Fi.
        host.setWifi(false, null);
        assertTrue(showsDialog(R.string.enable_wifi));
        // One report is for the not-connected state and one for disabled.
        assertEquals(2, reports.size());
        assertTrue(host.current() instanceof SplashActivity);
    }

    @Test
    public void dialogButtonsOpenWifiSettingsOrLeave() {
        host.setWifi(true, null);
        host.launch();
        assertTrue(showsDialog(R.string.connect_Audison_wifi));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The Wi-Fi button opens Wi-Fi settings and keeps the dialog for the return.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Read before any step, which would discard this intent because it names no component.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.current()).getNextStartedActivity().getAction());
        assertTrue(dialog.isShowing());
        // Not finishing, so the app is still there when the user returns from settings.
        assertFalse(host.current().isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the tasks the negative button posted, so finish has been called before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.current().isFinishing());
    }

    @Test
    public void boxWithAnotherFirmwareShowsTheFirmwareError() throws Exception {
        // An older version, which the app rejects.
        AndroidHost.startBox("1.0");
        host.setWifi(true, AndroidHost.SSID);
        host.launch();
        String expected = text(R.string.firmware_error);
        assertTrue(host.runUntil(() -> expected.equals(dialogText()), 40000));
        // One more second shows that the app stays on splash after the error instead of moving on.
        host.runUntil(() -> false, 1000);
        assertTrue(host.current() instanceof SplashActivity);
        assertFalse(SettingsManager.getInstance().getHttpStatus());
    }

    // The search gives up 20 s (real time) after it was sent, 1.5 s after discovery starts.
    @Test
    public void noBoxAnsweringAsksToConnectOnceTheSearchTimesOut() {
        AndroidHost.stopBox();
        // Fails early if anything still answers at welreto.baseUrl, since the search would then
        // find it.
        assertFalse("a stand-in box still answers at the box's address", AndroidHost.boxAnswers());
        host.setWifi(true, AndroidHost.SSID);
        host.launch();
        // Timed from launch. The 30 s limit leaves a 10 s margin over the expected 20 s search,
        // and a dialog sooner than 20000 ms fails the test.
        long start = System.currentTimeMillis();
        String expected = text(R.string.connect_Audison_wifi);
        assertTrue(host.runUntil(() -> expected.equals(dialogText()), 30000));
        long waited = System.currentTimeMillis() - start;
        assertTrue("dialog after " + waited + " ms", waited >= 20000);
        assertTrue(host.current() instanceof SplashActivity);
    }

    // Job 3: the box's Wi-Fi Direct connection, reported as Android does.
    @Test
    public void wifiDirectConnectionSearchesOnTheP2pAddressAndOpensTheMainScreen() throws Exception {
        AndroidHost.startBox("2.0");
        // Wi-Fi is on without a network first, so splash shows the connect dialog before the Wi-Fi
        // Direct broadcast arrives.
        host.setWifi(true, null);
        host.launch();
        assertTrue(showsDialog(R.string.connect_Audison_wifi));
        host.connectWifiDirect();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 40000));
        // The phone's own address on the P2P network and the group owner's address are both
        // recorded.
        assertEquals("10.77.0.1", SettingsManager.getInstance().getPhoneHostAddress());
        assertEquals("10.77.0.2", SettingsManager.getInstance().getAudisonIpAddress());
        assertEquals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED, state());
    }

    @Test
    public void wifiEventsAreIgnoredWhileWifiDirectIsConnected() throws Exception {
        AndroidHost.startBox("2.0");
        host.setWifi(true, null);
        host.launch();
        host.connectWifiDirect();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 40000));
        // Reports so far; the Wi-Fi events below must add none.
        int reported = reports.size();

        // Wi-Fi "enabled, not connected", then "connected", then "not connected" again.
        host.setWifi(true, AndroidHost.SSID);
        host.setWifi(true, null);
        // Runs for 2 s so the broadcasts from both setWifi calls are handled before the checks.
        host.runUntil(() -> false, 2000);
        assertEquals(WiFiConnectionState.WI_FI_DIRECT_CONNECTED, state());
        assertEquals(reported, reports.size());
        assertTrue(host.current() instanceof MainActivity);
    }
}
