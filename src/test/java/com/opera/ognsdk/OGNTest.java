/*
 * Runs the games SDK end to end against an in-process backend. It checks start-up, score and event
 * posting, offline storage with later resend, token renewal, install referrers and the ecid. All
 * tests share one static server, so each test counts the records first and then waits for that
 * many more. setUp clears the SDK singletons so none keeps an earlier test's state. Posts run on
 * other threads and their replies come through the main looper, so checks poll with waitFor, which
 * also drives that looper.
 */
package com.opera.ognsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.request.QueueManager;
import com.opera.ognsdk.request.ScoreDatabase;
import com.opera.ognsdk.request.SdkPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ognserver.OgnServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The games SDK, against the backend stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class OGNTest {

    /**
     * The server gets these as key:secret and OGN.getInstance gets them too; start(wrong) shows
     * that a mismatched secret gets no token.
     */
    private static final String KEY = "game-key";
    private static final String SECRET = "game-secret";
    /**
     * Static and created once, so it lives across tests and its scores and events lists keep
     * growing.
     */
    private static OgnServer server;

    private Application context;
    private ConnectivityManager connectivity;
    private NetworkInfo network;
    private ScoreDatabase database;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new OgnServer(0, KEY + ":" + SECRET);
        }
        // Points site detection at the local server; the start-up test asserts that the base URLs
        // stored afterwards point at that same server.
        System.setProperty("ognsdk.detectsite.url", "https://localhost:" + server.port() + "/opx/1.0/OPXDetectSite?");
        // The SDK's singletons would otherwise keep an earlier test's context.
        for (Class<?> singleton : new Class<?>[] {OGN.class, SdkPreferences.class, QueueManager.class}) {
            // Each listed class must have a static field named instance, or getDeclaredField
            // throws and every test fails in setUp.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The Robolectric application; its ConnectivityManager is shadowed so tests can swap the
        // active network.
        context = RuntimeEnvironment.getApplication();
        connectivity = context.getSystemService(ConnectivityManager.class);
        // Kept so that setOnline(true) can restore the original connected network after a test
        // goes offline.
        network = connectivity.getActiveNetworkInfo();
        database = new ScoreDatabase(context);
        // Creates the tables before two posting threads could both try to.
        database.getWritableDatabase();
        // The site id asserted later, 40410, is these two values joined.
        OGN.setMcc("404");
        OGN.setMnc("10");
    }

    /**
     * Returns once OGN.busy clears, so callers see the URLs and token that start-up stored.
     */
    private OGN start(String secret) {
        OGN ogn = OGN.getInstance(context, KEY, secret);
        waitFor(() -> !OGN.busy);
        return ogn;
    }

    private void setOnline(boolean online) {
        // A null active network is what NetworkChecker reports as offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 seconds and fails the test on timeout instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs queued main-looper work, since replies are delivered there and would
            // otherwise never be handled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for count more records and returns those. */
    private static List<Map<String, String>> arrivals(List<Map<String, String>> records, int before, int count) {
        waitFor(() -> records.size() >= before + count);
        // subList is a view over the server's list, not a copy, and holds exactly count new
        // records.
        return records.subList(before, before + count);
    }

    @Test
    public void startUpDetectsSiteAndFetchesToken() {
        start(SECRET);

        SdkPreferences prefs = SdkPreferences.getInstance();
        String base = "https://localhost:" + server.port();
        assertEquals(base + "/ogn", prefs.getBaseUrl());
        assertEquals(base + "/opx", prefs.getOpxBaseUrl());
        assertEquals("40410", prefs.getSiteId());
        // A token is present only when the secret matched.
        assertFalse(prefs.getAccessToken().isEmpty());
        // Expected to match the test application's package name and version.
        assertEquals("com.opera.ognsdk", OGN.packageName);
        assertEquals("1.0", OGN.versionName);
    }

    @Test
    public void startUpWithWrongSecretGetsNoTokenSoPostsAreStored() {
        OGN ogn = start("wrong");
        // A wrong secret leaves the token empty instead of failing start-up.
        assertEquals("", SdkPreferences.getInstance().getAccessToken());
        ogn.postScore(new Score(5L, "kept"));
        ogn.sendEvent(Event.GAME_START);
        // Without a token, the score and the event are stored in the local database instead of
        // being sent.
        waitFor(() -> database.countScores(database.getWritableDatabase()) == 1
                && database.countEvents(database.getWritableDatabase()) == 1);
    }

    @Test
    public void startUpWithoutNetworkRequestsNothing() {
        setOnline(false);
        // Offline start-up requests nothing, so busy is already false and no base URL was stored.
        OGN.getInstance(context, KEY, SECRET);
        assertFalse(OGN.busy);
        assertEquals("", SdkPreferences.getInstance().getBaseUrl());
    }

    @Test
    public void scoresWithLevelArriveSigned() {
        OGN ogn = start(SECRET);
        // The shared server may already hold records from earlier tests.
        int before = server.scores.size();
        ogn.postScore(new Score(100L, "one"), 3, true);
        // The list form posts each score with the same level and cleared flag.
        ogn.postScore(Arrays.asList(new Score(7L, "two"), new Score(8L, "three")), 4, false);

        // Compared as a set because the three posts may arrive in any order.
        Set<String> got = new HashSet<>();
        for (Map<String, String> score : arrivals(server.scores, before, 3)) {
            // Each record becomes a line such as "one 100 3 true"; level and flag arrive as
            // strings.
            got.add(score.get("Label") + " " + score.get("Score") + " " + score.get("Level") + " " + score.get("LevelCleared"));
            assertEquals("40410", score.get("SiteID"));
        }
        assertEquals(new HashSet<>(Arrays.asList("one 100 3 true", "two 7 4 false", "three 8 4 false")), got);
    }

    @Test
    public void scoresWithoutLevelArriveWithEmptyLevel() {
        OGN ogn = start(SECRET);
        int before = server.scores.size();
        ogn.postScore(new Score(9L, "solo"));
        ogn.postScore(Arrays.asList(new Score(10L, "a b")));

        for (Map<String, String> score : arrivals(server.scores, before, 2)) {
            // Without level arguments, Level and LevelCleared are sent as empty strings; if they
            // were left out, get would return null and fail.
            assertEquals("", score.get("Level"));
            assertEquals("", score.get("LevelCleared"));
        }
    }

    @Test
    public void offlineScoreIsStoredThenSentFirstWithItsTimeAndDeleted() {
        OGN ogn = start(SECRET);
        setOnline(false);
        // before and after bracket the moment the score is stored, so the time it is later sent
        // with can be checked.
        long before = System.currentTimeMillis();
        ogn.postScore(new Score(42L, "offline"), 2, true);
        waitFor(() -> database.countScores(database.getWritableDatabase()) == 1);
        long after = System.currentTimeMillis();

        setOnline(true);
        int sent = server.scores.size();
        // This online post is expected to resend the stored score as well, so two records arrive.
        ogn.postScore(new Score(43L, "online"), 5, false);
        // Volley's dispatcher threads may deliver the two posts in either order.
        Map<String, Map<String, String>> got = new HashMap<>();
        for (Map<String, String> score : arrivals(server.scores, sent, 2)) {
            got.put(score.get("Label"), score);
        }
        assertEquals("2", got.get("offline").get("Level"));
        assertEquals("true", got.get("offline").get("LevelCleared"));
        // CurrentTime carries the time the score was stored, in milliseconds, not the time of the
        // resend.
        long stored = Long.parseLong(got.get("offline").get("CurrentTime"));
        assertTrue(before <= stored && stored <= after);
        assertTrue(got.containsKey("online"));
        // The stored row is deleted once its resend succeeds.
        waitFor(() -> database.countScores(database.getWritableDatabase()) == 0);
    }

    @Test
    public void offlineEventIsStoredThenSentUnderItsOwnNameAndDeleted() {
        OGN ogn = start(SECRET);
        setOnline(false);
        long before = System.currentTimeMillis();
        // Stored offline under the name GAME_END, then resent later with its stored time.
        ogn.sendEvent(Event.GAME_END);
        waitFor(() -> database.countEvents(database.getWritableDatabase()) == 1);
        long after = System.currentTimeMillis();

        setOnline(true);
        int sent = server.events.size();
        ogn.sendEvent(Event.GAME_START);
        Map<String, Map<String, String>> got = new HashMap<>();
        for (Map<String, String> event : arrivals(server.events, sent, 2)) {
            // Keyed by the Event field, which holds the enum constant's name.
            got.put(event.get("Event"), event);
        }
        long stored = Long.parseLong(got.get("GAME_END").get("CurrentTime"));
        assertTrue(before <= stored && stored <= after);
        assertTrue(got.containsKey("GAME_START"));
        waitFor(() -> database.countEvents(database.getWritableDatabase()) == 0);
    }

    @Test
    public void storedScoreAndEventStayWhenTheirResendFails() {
        OGN ogn = start(SECRET);
        setOnline(false);
        ogn.postScore(new Score(42L, "offline"));
        ogn.sendEvent(Event.GAME_END);
        waitFor(() -> database.countScores(database.getWritableDatabase()) == 1
                && database.countEvents(database.getWritableDatabase()) == 1);

        // Nothing listens on port 1, so every post fails.
        SdkPreferences.getInstance().setBaseUrl("https://localhost:1");
        setOnline(true);
        ogn.postScore(new Score(43L, "online"));
        ogn.sendEvent(Event.GAME_START);
        // Nothing should arrive, so the test waits a fixed 2 seconds instead of for a condition,
        // then checks that the failed resends left both rows.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, database.countScores(database.getWritableDatabase()));
        assertEquals(1, database.countEvents(database.getWritableDatabase()));
    }

    @Test
    public void revokedTokenIsRenewedAndPostSentAgain() {
        OGN ogn = start(SECRET);
        // A token the server rejects; the post below is still expected to arrive after a new token
        // is fetched.
        SdkPreferences.getInstance().setAccessToken("revoked");

        int scores = server.scores.size();
        ogn.postScore(new Score(77L, "again"), 1, true);
        // Exactly one arrival is awaited, after which the stored token must differ from the
        // revoked one.
        assertEquals("again", arrivals(server.scores, scores, 1).get(0).get("Label"));
        assertNotEquals("revoked", SdkPreferences.getInstance().getAccessToken());

        // A stored event is rebuilt from its row, without an Event, and is sent again too.
        setOnline(false);
        ogn.sendEvent(Event.GAME_END);
        waitFor(() -> database.countEvents(database.getWritableDatabase()) == 1);
        setOnline(true);
        // Revoking again means both the resend of the stored event and the new event need renewal.
        SdkPreferences.getInstance().setAccessToken("revoked");
        int events = server.events.size();
        ogn.sendEvent(Event.GAME_START);
        Set<String> got = new HashSet<>();
        for (Map<String, String> event : arrivals(server.events, events, 2)) {
            got.add(event.get("Event"));
            // Both the stored event and the new one carry a time.
            assertFalse(event.get("CurrentTime").isEmpty());
        }
        assertEquals(new HashSet<>(Arrays.asList("GAME_END", "GAME_START")), got);
    }

    @Test
    public void referrerForThisAppIsCarriedByLaterPosts() {
        OGN ogn = start(SECRET);
        // The referrer is key=value pairs joined by ::, and its target names this app's package,
        // so it is kept.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "target=com.opera.ognsdk::source=x::campaign=y::p1=a::p2=b"));
        // Delivers the broadcast to its receiver, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        int before = server.scores.size();
        ogn.postScore(new Score(1L, "referred"));
        Map<String, String> score = arrivals(server.scores, before, 1).get(0);
        // source, campaign, p1 and p2 arrive as UTMSource, UTMCampaign, CustomParam1 and
        // CustomParam2, giving "x y a b".
        assertEquals("x y a b", score.get("UTMSource") + " " + score.get("UTMCampaign") + " "
                + score.get("CustomParam1") + " " + score.get("CustomParam2"));
    }

    @Test
    public void referrerForAnotherAppIsNotStored() {
        // Offline, so start-up sends no requests; only the referrer receiver matters here.
        setOnline(false);
        OGN.getInstance(context, KEY, SECRET);
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "target=com.other.game::source=x::campaign=y"));
        shadowOf(Looper.getMainLooper()).idle();
        // The source preference keeps its default because the target names a different package.
        assertEquals("", SdkPreferences.getInstance().getPreference("source", ""));
    }

    @Test
    public void ecidIsKeptInExternalStorageWhileMounted() throws Exception {
        setOnline(false);
        OGN.getInstance(context, KEY, SECRET);
        SdkPreferences prefs = SdkPreferences.getInstance();
        // Before storage is set to mounted, each read yields a new ecid, so nothing was kept.
        assertNotEquals(prefs.getEcid(), prefs.getEcid());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the first read writes the ecid to ogn/ecid and later reads
        // return it.
        String ecid = prefs.getEcid();
        assertEquals(ecid, prefs.getEcid());
        assertEquals(ecid, Files.readString(new File(Environment.getExternalStorageDirectory(), "ogn/ecid").toPath()));
    }
}
