/*
 * Stand-in for the outside ad SDK's logger, which no registry serves: writes to android.util.Log
 * while AdMarvelUtils.enableLogging is on.
 */
package com.admarvel.android.util;

import android.util.Log;

public class Logging {

    public static boolean enabled;

    public static void log(String message) {
        if (enabled) {
            Log.d("AdMarvel", message);
        }
    }
}
