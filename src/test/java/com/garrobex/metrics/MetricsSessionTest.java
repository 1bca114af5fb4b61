/*
 * Drives the metrics layer the way the app does, through MetricsApplication, MetricsHelper and the
 * metrics activities, and checks what gets sent by reading the URLs logged under the metrics tag.
 * Each URL is searched from the index of the one found before it, so a chain of awaitUrl calls
 * checks order as well as presence. awaitUrl polls for up to 30 seconds because sending happens on
 * other threads. awaitMetrics must run first in each test so that setup has finished and no
 * earlier session distorts the counts.
 */
package com.garrobex.metrics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.metrics.activity.MetricsActivity;
import com.garrobex.metrics.activity.MetricsPreferenceActivity;
import com.garrobex.mobile.vivv.utils.MetricsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The analytics session as the app drives it. Every collector URL reaches AOLMetrics.log(url);
 * the request itself goes to the code's fixed collector address and fails (no network here).
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsSessionTest {
    /**
     * Only log messages starting with this prefix count as URLs, and the prefix is stripped so
     * paths such as "ping?" can be matched.
     */
    private static final String BASE = "https://b.garrobex.com/";

    /** Waits for MetricsApplication's own setup thread, then closes any session left open before. */
    private static Application awaitMetrics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
        Field metrics = MetricsApplication.class.getDeclaredField("mAOLMetrics");
        metrics.setAccessible(true);
        // Setup is done once the first-launch flag is stored and the static metrics field is set;
        // get(null) reads it as a static field.
        await("metrics set up", () -> {
            try {
                return prefs.contains(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE) && metrics.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Stop is repeated so that a session started more than once before the test is closed as
        // well.
        for (int i = 0; i < 20; i++) {
            MetricsApplication.stop(app);
        }
        return app;
    }

    private static List<String> urls() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AOLMetrics")) {
            if (item.msg.startsWith(BASE)) urls.add(item.msg.substring(BASE.length()));
        }
        return urls;
    }

    /** Index of the first URL at or after from that starts with path and contains part. */
    private static int find(int from, String path, String part) {
        // The log is read again on each call, so URLs sent after an earlier call are seen.
        List<String> urls = urls();
        for (int i = from; i < urls.size(); i++) {
            if (urls.get(i).startsWith(path) && urls.get(i).contains(part)) return i;
        }
        return -1;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails with the given message once 30 seconds pass, so a missing URL ends the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static int awaitUrl(int from, String path, String part) throws InterruptedException {
        // The failure message lists the URLs seen so far; find runs again afterwards because the
        // predicate's result is not kept.
        await(path + part + " in " + urls(), () -> find(from, path, part) >= 0);
        return find(from, path, part);
    }

    @Test
    public void sessionSendsPageviewsEventsClicksInOrder() throws Exception {
        Application app = awaitMetrics();
        SharedPreferences prefs = app.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);

        // A click before any start, as in a new process where Metrics has no context yet.
        Field context = Metrics.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        // Submitting to the agent's own static executor runs the click on the thread that sends,
        // and get() waits for it, so a throw from the click would fail the test here.
        Field executor = DataLayerMetricsAgent.class.getDeclaredField("sExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> {
            // With the static context cleared, the click comes before Metrics knows any context.
            context.set(null, null);
            Metrics.click("early", null);
            return null;
        }).get();

        MetricsApplication.start(app);
        MetricsHelper.trackPageView(MetricsHelper.pageViewCapture);
        MetricsHelper.trackEvent(MetricsHelper.eventClickTakePhoto);
        MetricsApplication.click("shutter");
        // Each search starts at the previous index, so this chain requires start, firstLaunch, the
        // page view, the event and the click in that order.
        int start = awaitUrl(0, "ping?", "nm=start");
        int first = awaitUrl(start, "ping?", "nm=firstLaunch");
        int page = awaitUrl(first, "vanity/?", "ap_mk=capture");
        int event = awaitUrl(page, "ping?", "nm=click+take+photo");
        assertTrue(urls().get(event).contains("&amc.interactionName=click+take+photo"));
        int click = awaitUrl(event, "click?", "&ap_eid=shutter");
        assertTrue(prefs.getLong("SESSIONSTARTTS", 0) > 0);
        // After the firstLaunch ping the flag is stored as false, so a later launch does not count
        // as a first one.
        assertFalse(prefs.getBoolean(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE, true));

        Map<String, String> eleven = new HashMap<>();
        for (int i = 0; i < 11; i++) eleven.put("k" + i, "v");
        // Eleven parameters are refused by both calls; the check below confirms that nothing with
        // "too many" was sent.
        assertFalse(MetricsApplication.event("too many", eleven));
        assertFalse(MetricsApplication.pageview("too many", eleven));

        MetricsApplication.stop(app);
        awaitUrl(click, "ping?", "nm=stop");
        // Closing the session zeroes the stored start time and keeps the length under
        // PREVSESSIONLEN.
        await("session closed", () -> prefs.getLong("SESSIONSTARTTS", -1) == 0);
        assertTrue(prefs.contains("PREVSESSIONLEN"));
        // An empty path prefix makes find look at every URL from the first.
        assertTrue(find(0, "", "too+many") < 0);

        // An upgrade: with prefs files of the app already there, a launch without the flag is no first one.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("used", true).commit();
        prefs.edit().remove(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE).commit();
        // The private check is invoked directly on the application; with another prefs file
        // present and no flag, it must store the flag as false.
        Method candidate = MetricsApplication.class.getDeclaredMethod("isCandidateForFirstTimeLaunchEvent");
        candidate.setAccessible(true);
        candidate.invoke(app);
        assertFalse(prefs.getBoolean(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE, true));
    }

    @Test
    public void metricsActivitiesOpenAndCloseASession() throws Exception {
        awaitMetrics();
        // setup runs the activity through create, start and resume, which opens a session.
        ActivityController<MetricsActivity> activity = Robolectric.buildActivity(MetricsActivity.class).setup();
        int start = awaitUrl(0, "ping?", "nm=start");
        activity.pause().stop();
        int stop = awaitUrl(start, "ping?", "nm=stop");

        // The second activity's start is searched after the first one's stop, so the two sessions
        // must not overlap in the log.
        ActivityController<MetricsPreferenceActivity> prefs =
                Robolectric.buildActivity(MetricsPreferenceActivity.class).setup();
        start = awaitUrl(stop, "ping?", "nm=start");
        prefs.pause().stop();
        awaitUrl(start, "ping?", "nm=stop");
    }
}
