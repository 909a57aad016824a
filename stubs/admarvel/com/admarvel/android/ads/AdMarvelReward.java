/*
 * Stand-in for the outside ad SDK's reward, which no registry serves: the reward parameters of
 * the request.
 */
package com.admarvel.android.ads;

import java.util.Map;

public class AdMarvelReward {

    private final Map<String, String> rewardParams;

    AdMarvelReward(Map<String, String> rewardParams) {
        this.rewardParams = rewardParams;
    }

    @Override
    public String toString() {
        return String.valueOf(rewardParams);
    }
}
