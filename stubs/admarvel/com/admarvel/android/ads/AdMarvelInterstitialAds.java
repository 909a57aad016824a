/*
 * Stand-in for the outside ad SDK's full-screen ads, which no registry serves: it fetches and
 * shows no real ads. A request with a site id is answered with an ad holding that request, a
 * blank site id with error 204; display starts the plain or, for a reward ad, the video screen.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, AdMarvelAd adMarvelAd);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds);
    }

    /** The ads whose screen is shown; the screens report to its listeners. */
    static AdMarvelInterstitialAds displaying;
    static AdMarvelRewardListener rewardListener;
    private static boolean enableClickRedirect;

    AdMarvelInterstitialAdListener listener;
    AdMarvelVideoEventListener videoEventListener;
    AdMarvelAd shown;
    private int backgroundColor;
    private int textBackgroundColor;
    private int textFontColor;
    private int textBorderColor;
    private Boolean enableAutoScaling;

    public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBorderColor, int textBackgroundColor, int textFontColor) {
        this.backgroundColor = backgroundColor;
        this.textBorderColor = textBorderColor;
        this.textBackgroundColor = textBackgroundColor;
        this.textFontColor = textFontColor;
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setVideoEventListener(AdMarvelVideoEventListener videoEventListener) {
        this.videoEventListener = videoEventListener;
    }

    public static void setRewardListener(AdMarvelRewardListener listener) {
        rewardListener = listener;
    }

    /**
     * Context, partnerId and activity go unused here, unlike the real SDK, which sends the partner
     * and site ids in its ad request to fetch an ad.
     */
    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        request(targetParams, siteId, null);
    }

    public void requestRewardInterstitial(Context context, Map<String, Object> targetParams, String partnerId, String siteId, Map<String, String> rewardParams) {
        request(targetParams, siteId, rewardParams);
    }

    /**
     * The listener is answered at once, on the calling thread and before the request call returns,
     * whereas the real SDK answers only after its network fetch completes.
     */
    private void request(Map<String, Object> targetParams, String siteId, Map<String, String> rewardParams) {
        listener.onRequestInterstitialAd(this);
        if (siteId == null || siteId.trim().isEmpty()) {
            listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
        } else {
            listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this, new AdMarvelAd(siteId, targetParams, rewardParams));
        }
    }

    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String pubId, AdMarvelAd ad) {
        if (ad == null) {
            return;
        }
        displaying = this;
        shown = ad;
        activity.startActivity(new Intent(activity, ad.rewardParams == null ? AdMarvelActivity.class : AdMarvelVideoActivity.class));
    }

    public void setAdMarvelBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getAdMarvelBackgroundColor() {
        return backgroundColor;
    }

    public void setTextBackgroundColor(int textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
    }

    public int getTextBackgroundColor() {
        return textBackgroundColor;
    }

    public void setEnableAutoScaling(Boolean enableAutoScaling) {
        this.enableAutoScaling = enableAutoScaling;
    }

    public static void setEnableClickRedirect(boolean enable) {
        enableClickRedirect = enable;
    }

    public static boolean getEnableClickRedirect() {
        return enableClickRedirect;
    }
}
