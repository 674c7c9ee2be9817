/*
 * Holds the key strings for the resistance-mode and server-URL preferences.
 */
package com.branolin.ble;

public class PreferenceHelper {

    public static final String KEY_RESISTANCE_MODE = "KEY_RESISTANCE_MODE";
    public static final String KEY_SERVER_URL = "KEY_SERVER_URL";

}
