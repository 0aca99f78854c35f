/*
 * Static helpers used by the player and server. getLocalIPAddress finds the address the phone is
 * reachable on. getTimeFromLong and getDurationFromString convert between seconds and UPnP time
 * text. getTypeFromItem classifies a DIDL item, using getMimeType for the resource's content
 * format and getExtension as a fallback for the subtype. None of them keeps state.
 */
package com.welreto.utils;

import android.support.v4.util.Pair;

import com.welreto.constants.AppConstants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

public class AppUtils {

    private static final String TAG = AppConstants.APP_TAG + AppUtils.class.getSimpleName();

    private static final String AUDIO_ITEM_CLASS = "object.item.audioItem";
    private static final String VIDEO_ITEM_CLASS = "object.item.videoItem";
    private static final String IMAGE_ITEM_CLASS = "object.item.imageItem";

    private AppUtils() {
    }

    /**
     * This phone's IPv4 address on the first interface that is up and not a loopback, or null
     * when there is none.
     */
    public static InetAddress getLocalIPAddress() {
        try {
            // Null when the phone has no interface at all.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return null;
            }
            // Interfaces are tried in the order the system lists them. The first IPv4 address
            // wins, and IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // A socket error is logged, and the method falls through to return null.
            Log.e(TAG, "getLocalIPAddress() failed: " + e);
        }
        return null;
    }

    /**
     * Formats a time in seconds. For a seek target (isSeekTarget true) it is the UPnP form
     * H:MM:SS, e.g. 65 gives "0:01:05". For display it is MM:SS, or H:MM:SS from one hour on,
     * e.g. 65 gives "01:05" and 3725 gives "1:02:05". Negative times count as 0.
     */
    public static String getTimeFromLong(long seconds, boolean isSeekTarget) {
        if (seconds < 0) {
            seconds = 0;
        }
        // For example, 7322 seconds give hours 2, minutes 2 and secs 2.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        // From one hour on, display also uses the long form. For example, 3600 gives "1:00:00".
        if (isSeekTarget || hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Parses a UPnP time H:MM:SS, with or without a fraction (".F" or ".F0/F1"), into whole
     * seconds, e.g. "0:03:25.500" gives 205. Gives -1 for null, "NOT_IMPLEMENTED" or any other
     * text that is not such a time.
     */
    public static int getDurationFromString(String duration) {
        if (duration == null) {
            return -1;
        }
        String time = duration.trim();
        // The fraction is cut before splitting. For example, "1:00:00.1/2" becomes "1:00:00".
        int fraction = time.indexOf('.');
        if (fraction >= 0) {
            time = time.substring(0, fraction);
        }
        String[] parts = time.split(":");
        // "NOT_IMPLEMENTED" or "3:25" does not split into three parts and gives -1.
        if (parts.length != 3) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);
            // Minutes or seconds of 60 or more, or any negative field, give -1; hours have no
            // upper bound here.
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
                return -1;
            }
            // For example, "1:02:05" gives 3600 + 120 + 5 = 3725.
            return hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The item's type, from its DIDL class or else its first resource's MIME type, and its
     * subtype, from that MIME subtype or else the extension of the resource URL. Parts that
     * cannot be told give INVALID; neither part is ever null.
     */
    public static Pair<MediaType, MediaSubtype> getTypeFromItem(Item item) {
        MediaType mediaType = MediaType.INVALID;
        MediaSubtype mediaSubtype = MediaSubtype.INVALID;
        if (item == null) {
            return new Pair<>(mediaType, mediaSubtype);
        }

        Res res = item.getFirstResource();
        MimeType mimeType = getMimeType(res);

        DIDLObject.Class clazz = item.getClazz();
        String className = clazz != null ? clazz.getValue() : null;
        // startsWith also matches subclasses. For example, "object.item.audioItem.musicTrack"
        // counts as MUSIC.
        if (className != null && className.startsWith(AUDIO_ITEM_CLASS)) {
            mediaType = MediaType.MUSIC;
        } else if (className != null && className.startsWith(VIDEO_ITEM_CLASS)) {
            mediaType = MediaType.VIDEO;
        } else if (className != null && className.startsWith(IMAGE_ITEM_CLASS)) {
            mediaType = MediaType.IMAGE;
        } else if (mimeType != null) {
            String type = mimeType.getType();
            if (AppConstants.AUDIO.equalsIgnoreCase(type)) {
                mediaType = MediaType.MUSIC;
            } else if (AppConstants.VIDEO.equalsIgnoreCase(type)) {
                mediaType = MediaType.VIDEO;
            } else if (AppConstants.IMAGE.equalsIgnoreCase(type)) {
                mediaType = MediaType.IMAGE;
            }
        }

        if (mimeType != null) {
            // For example, "audio/mpeg" passes "mpeg" to MediaSubtype.fromString.
            mediaSubtype = MediaSubtype.fromString(mimeType.getSubtype());
        }
        // The URL extension is tried only when the MIME subtype gave no valid subtype. For
        // example, ".../song.flac" passes "flac".
        if (!mediaSubtype.isValidMediaSubtype() && res != null) {
            mediaSubtype = MediaSubtype.fromString(getExtension(res.getValue()));
        }

        return new Pair<>(mediaType, mediaSubtype);
    }

    /**
     * The content format of the resource's protocol info, or null when there is none or it is a
     * wildcard.
     */
    private static MimeType getMimeType(Res res) {
        if (res == null) {
            return null;
        }
        ProtocolInfo protocolInfo = res.getProtocolInfo();
        if (protocolInfo == null) {
            return null;
        }
        try {
            // A content format that cannot be parsed gives null instead of an exception.
            return protocolInfo.getContentFormatMimeType();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The extension of the URL's last path segment without the dot, e.g. "mp3" for
     * "http://host/music/song.mp3?x=1", or null when it has none.
     */
    private static String getExtension(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // The query is cut before the fragment. For example, "a.mp3?x=1#t" becomes "a.mp3".
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts. For example, "a.tar.gz" gives "gz".
        return dot >= 0 ? name.substring(dot + 1) : null;
    }
}
