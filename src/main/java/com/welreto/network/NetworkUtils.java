/*
 * Supplies the device base URL, read once at class load from the system property welreto.baseUrl
 * and otherwise taken from NetworkConstants.AUDISON_HOST. getURL, getBackendURL and
 * getDeveloperURL all return that same string, and getFilesURL appends "/files" to it.
 */
package com.welreto.network;

import com.welreto.constants.NetworkConstants;

public class NetworkUtils {

    private static final String DEVELOPER_URL = System.getProperty("welreto.baseUrl", NetworkConstants.AUDISON_HOST);
    private static final String URL = DEVELOPER_URL;

   public  static String getDeveloperURL() {
      return DEVELOPER_URL;
    }
    public  static String getURL() {
        return URL;
    }

    public static String getBackendURL() {
        return getURL();
    }

    public static String getFilesURL() {
        return getDeveloperURL() + "/files";
    }

}
