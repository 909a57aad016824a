/*
 * Drives the Unity ad bridge under Robolectric and checks which listener callbacks fire, in what
 * order, and what the ad SDK logs under the AdMarvel tag. setUp gives each test a fresh activity
 * and bridge. A proxy listener turns every callback into a string in heard, so one list comparison
 * checks a whole flow. Displayed ads are checked by building the ad screen from the intent that
 * the game activity started.
 */
package com.admarvel.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelVideoActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The ad bridge, as a Unity game calls it, over the ad SDK stand-in in stubs/admarvel. */
@RunWith(RobolectricTestRunner.class)
public class AdmarvelInterstitialTest {

    /**
     * Filled by the proxy listener; JUnit makes a new instance for each test, so the list starts
     * empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity game;
    private AdmarvelInterstitial ads;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // One proxy implements every listener method. A callback with no arguments, or with an
        // Activity first, records just its name; any other records its name and first argument,
        // such as onReward {coins=5}. The boolean from add is ignored for void methods.
        AdmarvelInterstitial.AdmarvelInterstitialListener listener = (AdmarvelInterstitial.AdmarvelInterstitialListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AdmarvelInterstitial.AdmarvelInterstitialListener.class},
                (proxy, method, args) -> heard.add(args == null || args[0] instanceof Activity ? method.getName() : method.getName() + " " + args[0]));
        ads = new AdmarvelInterstitial(game, listener);
    }

    /**
     * Collects ShadowLog messages under the AdMarvel tag, which is where the tests expect the ad
     * SDK's initialize and uninitialize lines.
     */
    private List<String> adSdkLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvel")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Builds the ad screen that the last display started. */
    private <T extends Activity> T startedScreen(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each display can be checked
        // only once. A display that started nothing yields null.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building with the started intent runs onCreate, which is where the ad screen reports its
        // launch and its display.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void initializeHandsOnlyKnownNetworksToTheAdSdk() {
        // Inserted with GOOGLEPLAY first, yet the expected log lists ADMARVEL first, so the ids
        // are expected in ad-network enum order, not insertion order.
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("GOOGLEPLAY", "g-1");
        ids.put("unknown", "u-1");
        ids.put("ADMARVEL", "a-1");
        Utils.initialize(game, ids);
        Utils.initialize(game, Collections.emptyMap());
        Utils.initialize(game, null);
        Utils.uninitialize(game);

        List<String> log = adSdkLog();
        // The unknown key is dropped; only names of ad networks reach initialize.
        assertTrue(log.contains("initialize {ADMARVEL=a-1, GOOGLEPLAY=g-1}"));
        // Exactly one initialize line means the empty map and the null map never reach the ad SDK.
        assertEquals(1, log.stream().filter(message -> message.startsWith("initialize ")).count());
        assertTrue(log.contains("uninitialize"));
    }

    @Test
    public void showMessageShowsAToast() {
        Utils.showMessage(game, "Level up");
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestIsHeardAndTaggedWithPluginVersion() {
        Map<String, Object> targeting = new HashMap<>();
        ads.requestNewInterstitialAd(targeting, "partner", "site-1");
        // A blank site id takes the failure path with code 204, and a null targeting map must not
        // throw.
        ads.requestNewInterstitialAd(null, "partner", " ");

        // The bridge writes the plugin version into the caller's own targeting map.
        assertEquals("2.6.0", targeting.get("ADM_UNITY_PLUGIN_VER"));
        assertEquals(Arrays.asList("onRequestInterstitialAd", "onReceiveInterstitialAd", "onRequestInterstitialAd",
                "onFailedToReceiveInterstitialAd errorCode: 204 errorReason: NO_AD_FOUND"), heard);
    }

    @Test
    public void displayShowsTheAdAndCloseFinishesIt() {
        // No ad has been received yet, so display starts no screen.
        ads.displayInterstitial();
        assertNull(shadowOf(game).getNextStartedActivity());

        ads.requestNewInterstitialAd(null, "partner", "site-1");
        ads.displayInterstitial();
        AdMarvelActivity screen = startedScreen(AdMarvelActivity.class);
        // The screen shows the ad's text, which includes its targeting map. The version key
        // appears there even though this request passed null targeting.
        TextView ad = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(ad.getText().toString().contains("ADM_UNITY_PLUGIN_VER=2.6.0"));
        ad.performClick();
        // The ad screen's back key only reports the close, so the finishing checked next has to
        // come from the bridge's handling of that callback.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onRequestInterstitialAd", "onReceiveInterstitialAd", "onAdmarvelActivityLaunched",
                "onInterstitialDisplayed", "onClickInterstitialAd", "onCloseInterstitialAd"), heard);
    }

    @Test
    public void rewardAdIsHeardThroughToTheReward() {
        // Reward parameters make the received ad a reward ad, so display opens the video screen
        // instead of the plain one.
        ads.requestRewardInterstitial(null, "partner", "site-2", Collections.singletonMap("coins", "5"));
        ads.displayInterstitial();
        AdMarvelVideoActivity screen = startedScreen(AdMarvelVideoActivity.class);
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        // Video, audio and reward callbacks arrive between display and close; the reward shows as
        // its parameter map.
        assertEquals(Arrays.asList("onRequestInterstitialAd", "onReceiveInterstitialAd", "onAdMarvelVideoActivityLaunched",
                "onInterstitialDisplayed", "onAudioStart", "onAdMarvelVideoEvent START|eventName|site site-2",
                "onReward {coins=5}", "onAudioStop", "onCloseInterstitialAd"), heard);
    }

    @Test
    public void destroyUninitializesAndLoggingFollowsTheFlag() {
        // destroy is expected to uninitialize the ad SDK. Its log line appears only while logging
        // is enabled.
        ads.enableLogging(false);
        ads.destroy();
        assertFalse(adSdkLog().contains("uninitialize"));

        ads.enableLogging(true);
        ads.destroy();
        assertTrue(adSdkLog().contains("uninitialize"));
    }
}
