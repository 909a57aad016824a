/*
 * Stand-in for the outside ad SDK's ad screen, which no registry serves: one plain view showing
 * the received ad. A click on it is reported as a click, the back key as the user closing the ad.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {

    final AdMarvelInterstitialAds ads = AdMarvelInterstitialAds.displaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(String.valueOf(ads.shown));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ads.listener.onClickInterstitialAd("admarvel://click/" + ads.shown.siteId, ads);
            }
        });
        setContentView(view);
        launched();
        ads.listener.onInterstitialDisplayed(ads);
    }

    void launched() {
        ads.listener.onAdmarvelActivityLaunched(this, ads);
    }

    @Override
    public void onBackPressed() {
        ads.listener.onCloseInterstitialAd(ads);
    }
}
