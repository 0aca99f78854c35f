/*
 * Holds a connection waiting value and two fixed address strings: a bare prefix ending in a dot,
 * and a full http URL.
 */
package com.welreto.constants;

public class NetworkConstants {

    public static final int CONNECTION_WAITING_TIME = 25000;
    public static final String AUDISON_WIFI_IP_DOMAIN = "192.168.59.";
    public static final String AUDISON_HOST = "http://192.168.59.254";
}
