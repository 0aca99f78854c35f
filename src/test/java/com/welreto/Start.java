/*
 * Runs the app's launch path as a command: main runs the test through JUnitCore and exits with 0
 * only if it passed. The test reads its options from system properties and then polls the host
 * every 500 ms. It prints the current activity, dialog text and visible rows only when they differ
 * from the last print. It stops at the first MainActivity with rows, or at the deadline.
 */
package com.welreto;

import android.app.Activity;

import com.welreto.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Objects;

/**
 * The start command: starts the stand-in box, launches SplashActivity under Robolectric with the
 * phone's Wi-Fi as -Dstart.wifi says (off: switched off once the app runs, on, connected) and the
 * box's firmware as -Dstart.firmware says (a version, or none for no box), and prints each screen
 * it reaches, ending once MainActivity shows its lists (or after -Dstart.seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String wifi = System.getProperty("start.wifi", "connected");
        String firmware = System.getProperty("start.firmware", "2.0");
        // With "none" no box is started, so nothing answers the app.
        if (!firmware.equals("none")) {
            AndroidHost.startBox(firmware);
        }
        AndroidHost host = new AndroidHost();
        host.addPhoneMedia();
        // Wi-Fi is on in every mode; only "connected" gives it the SSID.
        host.setWifi(true, wifi.equals("connected") ? AndroidHost.SSID : null);
        host.launch();
        if (wifi.equals("off")) {
            // Switched off while the app runs: Wi-Fi off from the start is the service's initial
            // state, which it does not report.
            host.runUntil(() -> false, 1000);
            System.out.println("Wi-Fi switched off");
            host.setWifi(false, null);
        }
        // Seconds come from start.seconds, 60 by default: 60000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        String shown = null;
        while (System.currentTimeMillis() < end) {
            // The condition never holds, so each pass runs the host for its whole 500 ms.
            host.runUntil(() -> false, 500);
            Activity activity = host.current();
            List<String> rows = host.visibleRows();
            String screen = activity.getClass().getSimpleName() + "\n  dialog: " + ConnectionTest.dialogText()
                    + "\n  rows: " + rows;
            // shown starts null, so the first screen is always printed.
            if (!Objects.equals(screen, shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
            if (activity instanceof MainActivity && !rows.isEmpty()) {
                break;
            }
        }
        host.stop();
        AndroidHost.stopBox();
    }
}
