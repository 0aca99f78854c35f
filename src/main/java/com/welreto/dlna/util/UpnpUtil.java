/*
 * Derives the device UDN for the app's UPnP services from fixed phone data, so the same salt gives
 * the same UDN on every run.
 */
package com.welreto.dlna.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.welreto.WelreTo;

import java.nio.charset.Charset;
import java.util.UUID;

import org.jupnp.model.types.UDN;

public class UpnpUtil {

    private UpnpUtil() {
    }

    /**
     * A UDN that stays the same for this phone and salt across runs: a name-based UUID of the
     * salt, the phone's build fields and its Android id. jUPnP's UDN.uniqueSystemIdentifier
     * refuses to run on Android.
     */
    public static UDN uniqueSystemIdentifier(String salt) {
        StringBuilder systemSalt = new StringBuilder();
        systemSalt.append(salt)
                .append(Build.MANUFACTURER)
                .append(Build.MODEL)
                .append(Build.DEVICE)
                .append(Build.BOARD);

        // Null before the application's onCreate; the Android id is then left out, and the UDN
        // differs from later calls.
        Context context = WelreTo.getAppContext();
        if (context != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                systemSalt.append(androidId);
            }
        }

        // A fixed charset gives the same bytes whatever the phone's default.
        byte[] name = systemSalt.toString().getBytes(Charset.forName("UTF-8"));
        // nameUUIDFromBytes is deterministic, so equal input always gives an equal UUID.
        return new UDN(UUID.nameUUIDFromBytes(name));
    }
}
