/*
 * Runs a short game session through both SDKs, with no assertions: it posts scores and an event,
 * then requests, shows, taps and closes a plain ad and a reward ad. Between steps, play drives the
 * main looper so replies and callbacks are delivered. tapAndClose opens whichever ad screen the
 * last display started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.admarvel.unity.AdmarvelInterstitial;
import com.admarvel.unity.Utils;
import com.opera.ognsdk.OGN;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's part, run by hand as the README says: gamesSdk against the backend stand-in, whose
 * printed lines show what arrived, and unityAds, which prints each ad callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Runs the main looper, where Volley delivers its answers, for the given seconds. */
    private static void play(int seconds) throws InterruptedException {
        // Ten 100 ms rounds per second; play(2) idles the looper 20 times over about two seconds.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void gamesSdk() throws Exception {
        // Set before getInstance, as OGNTest also does before start-up.
        OGN.setMcc("404");
        OGN.setMnc("10");
        OGN ogn = OGN.getInstance(RuntimeEnvironment.getApplication(), "demo-key", "demo-secret");
        play(2);
        ogn.postScore(new Score(1200L, "Level 1"), 1, true);
        play(2);
        // Without level arguments, this score goes out with an empty Level and LevelCleared.
        ogn.postScore(new Score(300L, "Bonus"));
        play(2);
        ogn.sendEvent(Event.GAME_END);
        play(2);
    }

    @Test
    public void unityAds() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> publisherIds = new HashMap<>();
        publisherIds.put("ADMARVEL", "pub-1");
        publisherIds.put("GOOGLEPLAY", "pub-2");
        // Both keys are ad-network names, so both ids are expected to reach the ad SDK.
        Utils.initialize(game, publisherIds);

        AdmarvelInterstitial ads = new AdmarvelInterstitial(game, (AdmarvelInterstitial.AdmarvelInterstitialListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AdmarvelInterstitial.AdmarvelInterstitialListener.class},
                (proxy, method, args) -> {
                    // Prints each callback's name with all of its arguments, then returns null.
                    System.out.println("heard " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                }));
        // A blank site id gets the failed-to-receive callback; the next request succeeds, and its
        // ad is the one displayed.
        ads.requestNewInterstitialAd(null, "partner", "");
        ads.requestNewInterstitialAd(null, "partner", "site-1");
        ads.displayInterstitial();
        tapAndClose(game);
        // Reward parameters make the next display open the video screen.
        ads.requestRewardInterstitial(null, "partner", "site-2", Collections.singletonMap("coins", "5"));
        ads.displayInterstitial();
        tapAndClose(game);
    }

    /** Opens the ad screen that the game started, taps the ad and presses back. */
    private static void tapAndClose(Activity game) throws ClassNotFoundException {
        Intent shown = shadowOf(game).getNextStartedActivity();
        // Loads the class named in the intent, so the same helper works for both the plain and the
        // video screen.
        Class<? extends Activity> screen = Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class);
        Activity ad = Robolectric.buildActivity(screen, shown).setup().get();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Back reports the ad as closed.
        ad.onBackPressed();
    }
}
