/*
 * Stand-in for the outside ad SDK's reward callback, which no registry serves.
 */
package com.admarvel.android.ads;

public interface AdMarvelRewardListener {

    void onReward(AdMarvelReward adMarvelReward);
}
