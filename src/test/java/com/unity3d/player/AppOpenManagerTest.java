/*
 * Drives the AppOpenManager that MyApplication builds under Robolectric, and checks it only
 * through logs: tag "Ads" records each load and show reaching AppOpenAd, "Unity" each message sent
 * through UnityPlayer, and "AppOpenManager" the manager's own lines. AppOpenAd answers loads and
 * closes shown ads by posting to the main looper, so tests call idle() before asserting. The
 * system property "ads.nofill" picks which units fail to fill.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    /**
     * The three unit ids the tests expect the manager to ask in order: high, then mid, then
     * default.
     */
    private static final String HIGH = "ca-app-pub-0000000000000000/0000000001";
    private static final String MID = "ca-app-pub-0000000000000000/0000000002";
    private static final String DEFAULT = "ca-app-pub-0000000000000000/0000000003";
    /**
     * Expected "Unity" log texts, which UnityPlayer forms by joining object, method and message
     * with spaces, for a request, a fill and a close.
     */
    private static final String REQUEST = "(singleton) AdsManager OnOpenAppAdsRequest ";
    private static final String FILL = "(singleton) AdsManager OnOpenAppAdsFill ";
    private static final String CLOSED = "(singleton) AdsManager OnOpenAppAdsClosed ";

    private ActivityController<Activity> activity;
    private AppOpenManager manager;

    @Before
    public void startApp() {
        // ProcessLifecycleOwner needs its initializer run before it can report the activity's
        // start and resume to the manager.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Cleared before setup so each test sees only its own log lines.
        ShadowLog.clear();
        // setup() creates, starts and resumes the activity, so the manager has a current activity.
        activity = Robolectric.buildActivity(Activity.class).setup();
        manager = MyApplication.getAppOpenManager();
    }

    /** Robolectric keeps static state between tests: send the app to the background, drop its manager. */
    @After
    public void stopApp() {
        // The property is process-wide, so one test's failing units would otherwise carry into the
        // next.
        System.clearProperty("ads.nofill");
        // Some tests destroy the activity themselves.
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        // ProcessLifecycleOwner delays its pause and stop events by a short timeout, so the clock
        // is run forward one second to deliver them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ProcessLifecycleOwner is static, so a manager left registered would get the next test's
        // lifecycle events.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(manager);
    }

    /**
     * Runs tasks already posted to the main looper without moving the clock; load and close
     * callbacks arrive here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // Start

    @Test
    public void startBuildsTheManagerThatFollowsTheForeground() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The manager logs the process's start and resume, which happen during setup().
        assertEquals(List.of("onStart", "onResume"), logs("AppOpenManager"));
    }

    // Fetch

    @Test
    public void fetchAsksTheHighUnitOnceAndHoldsTheAd() {
        manager.fetchAd();
        idle();
        // A second fetch while an ad is held is expected to ask nothing: one load, one request and
        // fill.
        manager.fetchAd();
        idle();
        assertEquals(List.of("load " + HIGH), logs("Ads"));
        assertEquals(List.of(REQUEST, FILL), logs("Unity"));
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void fetchFallsBackToTheMidAndDefaultUnits() {
        // High and mid fail, default fills: three loads and requests, one fill.
        System.setProperty("ads.nofill", HIGH + "," + MID);
        manager.fetchAd();
        idle();
        assertEquals(List.of("load " + HIGH, "load " + MID, "load " + DEFAULT), logs("Ads"));
        assertEquals(List.of(REQUEST, REQUEST, REQUEST, FILL), logs("Unity"));
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void fetchGivesUpAfterThreeFailuresAndStartsAgainAtTheHighUnit() {
        // All three units fail: the round stops after default, no ad is held, and the next fetch
        // starts again at high.
        System.setProperty("ads.nofill", HIGH + "," + MID + "," + DEFAULT);
        List<String> oneRound = List.of("load " + HIGH, "load " + MID, "load " + DEFAULT);
        manager.fetchAd();
        idle();
        assertEquals(oneRound, logs("Ads"));
        assertFalse(manager.isAdAvailable());
        ShadowLog.clear();
        manager.fetchAd();
        idle();
        assertEquals(oneRound, logs("Ads"));
    }

    @Test
    public void fetchWithNoCurrentActivityAsksNothing() {
        // With the only activity destroyed there is no current activity, and no load is expected.
        activity.pause().stop().destroy();
        manager.fetchAd();
        idle();
        assertEquals(List.of(), logs("Ads"));
    }

    // Show

    @Test
    public void showShowsOneAdAtATimeThenFetchesTheNextFromTheHighUnit() {
        // High fails, so each fetch after a close goes high, then mid. Trace: "show"; the second
        // call adds nothing; idle() delivers the close, giving CLOSED, then loads from high and
        // mid; the third call repeats it all.
        System.setProperty("ads.nofill", HIGH);
        manager.fetchAd();
        idle();
        ShadowLog.clear();
        manager.showAdIfAvailable();
        manager.showAdIfAvailable(); // one ad is on screen at a time
        idle();
        manager.showAdIfAvailable();
        idle();
        assertEquals(List.of("show", "load " + HIGH, "load " + MID, "show", "load " + HIGH, "load " + MID),
                logs("Ads"));
        assertEquals(List.of(CLOSED, REQUEST, REQUEST, FILL, CLOSED, REQUEST, REQUEST, FILL), logs("Unity"));
    }

    @Test
    public void showOnAFinishingActivityFailsAndKeepsTheAd() {
        manager.fetchAd();
        idle();
        // finish() makes isFinishing() true, so AppOpenAd.show reports a failure without logging
        // "show".
        activity.get().finish();
        ShadowLog.clear();
        manager.showAdIfAvailable();
        idle();
        assertEquals(List.of(), logs("Ads"));
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void showQueuedByTheGameThenTheActivityIsDestroyedShowsNothing() throws Exception {
        manager.fetchAd();
        idle();
        // Called from a thread other than main, as the game would; the activity is then destroyed
        // before the main looper runs, and nothing must be shown.
        Thread game = new Thread(manager::showAdIfAvailable);
        game.start();
        game.join();
        activity.pause().stop().destroy();
        ShadowLog.clear();
        idle();
        assertEquals(List.of(), logs("Ads"));
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void showWithNoAdSaysSoAndFetches() {
        manager.showAdIfAvailable();
        idle();
        // With no ad held the manager is expected to log this line and start a fetch at the high
        // unit.
        assertTrue(logs("AppOpenManager").contains("Can not show ads."));
        assertEquals(List.of("load " + HIGH), logs("Ads"));
    }

    // Availability

    @Test
    public void anAdExpiresFourHoursAfterItLoaded() throws Exception {
        manager.fetchAd();
        idle();
        Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // Moves the private load time back to 4 h minus 1 min: still available. Another 2 min
        // makes 4 h plus 1 min: expired.
        loadTime.setLong(manager, loadTime.getLong(manager) - Duration.ofHours(4).minusMinutes(1).toMillis());
        assertTrue(manager.isAdAvailable());
        loadTime.setLong(manager, loadTime.getLong(manager) - Duration.ofMinutes(2).toMillis());
        assertFalse(manager.isAdAvailable());
    }
}
