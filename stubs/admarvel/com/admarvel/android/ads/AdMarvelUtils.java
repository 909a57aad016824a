/*
 * Stand-in for the outside ad SDK's set-up class, which no registry serves: it keeps and logs the
 * publisher ids it is given and fetches no ads.
 */
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.util.Logging;

import java.util.EnumMap;
import java.util.Map;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        RHYTHM, MILLENNIAL, ADMARVEL, AMAZON, ADCOLONY, GOOGLEPLAY, FACEBOOK, INMOBI, HEYZAP,
        UNITYADS, YUME, VUNGLE, CHARTBOOST, VERVE
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }

    public enum AdMarvelVideoEvents {
        START
    }

    private static Map<SDKAdNetwork, String> publisherIds;

    public static void enableLogging(boolean enable) {
        Logging.enabled = enable;
    }

    public static void initialize(Activity activity, Map<SDKAdNetwork, String> ids) {
        publisherIds = new EnumMap<>(SDKAdNetwork.class);
        publisherIds.putAll(ids);
        Logging.log("initialize " + publisherIds);
    }

    public static void uninitialize(Activity activity) {
        publisherIds = null;
        Logging.log("uninitialize");
    }
}
