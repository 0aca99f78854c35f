package com.welreto;

import android.app.AlertDialog;

import com.welreto.manager.SettingsManager;
import com.welreto.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private boolean showsDialog(int text) {
        String expected = host.current().getString(text);
        return host.runUntil(() -> expected.equals(dialogText()), 10000);
    }

    @Test
    public void connectsOverWifiToTheBoxAndOpensTheMainScreen() throws Exception {
        AndroidHost.startBox("2.0");
        host.setWifi(true, AndroidHost.SSID);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 40000));
        assertTrue(SettingsManager.getInstance().getHttpStatus());
        assertEquals("10.77.0.2", SettingsManager.getInstance().getAudisonIpAddress());
    }

    @Test
    public void wifiOnButNotConnectedAsksToConnectToTheBoxNetwork() {
        host.setWifi(true, null);
        host.launch();
        assertTrue(showsDialog(R.string.connect_Audison_wifi));
    }
}
