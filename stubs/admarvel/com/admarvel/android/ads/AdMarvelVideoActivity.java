/*
 * Stand-in for the outside ad SDK's video ad screen, which no registry serves: it plays nothing,
 * reports audio start and a video event when shown, and on the back key the reward, audio stop
 * and the close.
 */
package com.admarvel.android.ads;

import android.os.Bundle;

import java.util.Collections;

public class AdMarvelVideoActivity extends AdMarvelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ads.videoEventListener.onAudioStart();
        ads.videoEventListener.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.START,
                Collections.singletonMap("eventName", "site " + ads.shown.siteId));
    }

    @Override
    void launched() {
        ads.listener.onAdMarvelVideoActivityLaunched(this, ads);
    }

    @Override
    public void onBackPressed() {
        AdMarvelInterstitialAds.rewardListener.onReward(new AdMarvelReward(ads.shown.rewardParams));
        ads.videoEventListener.onAudioStop();
        super.onBackPressed();
    }
}
