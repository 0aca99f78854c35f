/*
 * Holds shared constants: UPnP device and service type names, DIDL-Lite property names such as
 * dc:title, two integer item-kind codes, names grouped under a preferences heading, media type and
 * file-extension filter strings, and the log-tag prefix. No logic runs here. Callers compare
 * against these values or join them with other text, so changing a literal changes every place
 * that matches on it.
 */
package com.welreto.constants;

public class AppConstants {

    /**
     * These strings match the type segment of standard UPnP type URNs, for example
     * urn:schemas-upnp-org:device:MediaRenderer:1. UPNP_SCHEMAS below holds the namespace part of
     * that URN.
     */
    public static final String MEDIA_SERVER_DEVICE_TYPE = "MediaServer";
    public static final String MEDIA_RENDERER_DEVICE_TYPE = "MediaRenderer";
    public static final String DC_TITLE = "dc:title";

    /**
     * The two codes are distinct ints, 1 and 2, so a plain equality test tells them apart. No
     * third code is defined here.
     */
    public static final int MEDIA_TYPE = 1;
    public static final int FOLDER_TYPE = 2;

    /**
     * These service type segments use the same URN form, for example
     * urn:schemas-upnp-org:service:AVTransport:1.
     */
    public static final String CONTENT_DIRECTORY_TYPE = "ContentDirectory";
    public static final String AV_TRANSPORT_TYPE = "AVTransport";
    public static final String CONNECTION_MANAGER_TYPE = "ConnectionManager";
    public static final String RENDERING_CONTROL_TYPE = "RenderingControl";

    /**
     * DIDL-Lite property names keep their namespace prefix: dc for Dublin Core and upnp for the
     * UPnP namespace. Lookups must use the prefixed form.
     */
    public static final String DC_CREATOR = "dc:creator";
    public static final String UPNP_ALBUM = "upnp:album";

    /**
     * Prefix for each class's log tag, giving for example WelreTo_PlayCallback.
     */
    public static final String APP_TAG = "WelreTo_";

    public static final String PROGRESS_TAG = "PROGRESS_TAG";

    // ---------- PREFERENCES NAME KEYS -----------------
    public static String SETTINGS_PREFERENCES = "SETTINGS_PREFERENCES";
    public static String PHONE_HOST_NAME_KEY = "PHONE_HOST_NAME_KEY";
    public static String PHONE_HOST_ADDRESS_KEY = "PHONE_HOST_ADDRESS_KEY";
    public static String AUDISON_ADDRESS_KEY = "AUDISON_ADDRESS_KEY";
    public static String DEVICE_NAME_KEY = "DEVICE_NAME_KEY";

    public static String VOLUME_KEY = "VOLUME_KEY";
    public static String HTTP_STATUS_KEY = "HTTP_STATUS_KEY";
    public static String FIRMWARE_MESSAGE_STATUS_KEY = "FIRMWARE_MESSAGE_STATUS_KEY";
    public static String FIRMWARE_CURRENT_VERSION = "2.0";

    //---------- FILTER TYPES ---------

    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";

    /**
     * The extensions include the leading dot, so they can be tested with endsWith against a file
     * name. For example, track.wav ends with WAV_FILE_FORMAT.
     */
    public static final String PCM_FILE_FORMAT = ".pcm";
    public static final String WAV_FILE_FORMAT = ".wav";

    /**
     * Subtypes are lowercase and carry no dot, unlike the extensions above. A comparison against
     * them therefore depends on the input's case and on the input having no leading dot.
     */
    public static final String MP1_SUBTYPE = "mp1";
    public static final String MP2_SUBTYPE = "mp2";
    public static final String MP3_SUBTYPE = "mp3";
    public static final String OGG_SUBTYPE = "ogg";
    public static final String WAV_SUBTYPE = "wav";
    public static final String FLAC_SUBTYPE = "flac";

    public static final String H264_SUBTYPE = "h264";
    public static final String MPA_SUBTYPE = "mpa";
    public static final String MPEG_SUBTYPE = "mpeg";
    public static final String WMV_SUBTYPE = "wmv";
    public static final String DIVX_SUBTYPE = "divx";
    public static final String XVID_SUBTYPE = "xvid";
    public static final String ACC_SUBTYPE = "acc";

    public static final String PNG_SUBTYPE = "png";
    public static final String JPG_SUBTYPE = "jpg";
    public static final String BMP_SUBTYPE = "bmp";
    public static final String GIF_SUBTYPE = "gif";

    //------------ AUDISON INFO ----------
    public static final String AUDISON_DEVICE_NAME = "welreTo";
    public static final String AUDISON_DEVICE_API = "bit_api";

    //------------ UPNP SCHEMAS ------------
    public static final String UPNP_SCHEMAS = "schemas-upnp-org";

}
