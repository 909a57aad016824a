/*
 * Stand-in for the outside ad SDK's received ad, which no registry serves: the site id and
 * parameters of the request it answers.
 */
package com.admarvel.android.ads;

import java.util.Map;

public class AdMarvelAd {

    final String siteId;
    final Map<String, Object> targetParams;
    final Map<String, String> rewardParams;

    AdMarvelAd(String siteId, Map<String, Object> targetParams, Map<String, String> rewardParams) {
        this.siteId = siteId;
        this.targetParams = targetParams;
        this.rewardParams = rewardParams;
    }

    @Override
    public String toString() {
        return "Ad for site " + siteId + " " + targetParams;
    }
}
