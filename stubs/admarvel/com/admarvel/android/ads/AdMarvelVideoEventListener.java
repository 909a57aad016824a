/*
 * Stand-in for the outside ad SDK's video callbacks, which no registry serves.
 */
package com.admarvel.android.ads;

import java.util.Map;

public interface AdMarvelVideoEventListener {

    void onAudioStart();

    void onAudioStop();

    void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents adMarvelVideoEvent, Map<String, String> customEventParams);
}
