/*
 * Tests the metrics, analytics, crash-report and remote-config extensions, each added to
 * RunnerActivity and started with Init through RunnerCase.load. Expectations are read from
 * Robolectric's log by tag and from RunnerJNILib.events, where the runner's async events are
 * recorded. The remote-config tests serve or withhold remote_config.json on the local server and
 * wait with until() for the fetch event. The retry test sleeps in real time for over a minute.
 */
package com.britezo.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;

import java.util.Collections;

public class FirebaseTest extends RunnerCase
{
    @Test
    public void metricsEventsReachTheLibrary()
    {
        gm_yandex_metrica metrica = load(new gm_yandex_metrica());
        metrica.reportEvent("x");
        // The parameter text is expected to be logged after the event name, separated by a space.
        metrica.reportEvent_ext("x", "score=1");
        assertTrue(logged("YandexMetrica", "event x"));
        assertTrue(logged("YandexMetrica", "event x score=1"));
    }

    @Test
    public void analyticsEventsPairTheirParameters()
    {
        gme_firebase fb = load(new gme_firebase());
        assertTrue(logged("yoyo", "Init FireBase Analytics"));
        // Parameters are a comma list of name,value pairs. The expected lines list them in key
        // order rather than the given order, drop a trailing name with no value, and turn spaces
        // in an event name into underscores.
        fb.AnalyticsEvent("level_end", "score,10,mode,hard");
        fb.AnalyticsEvent("odd", "a,1,b");
        fb.AnalyticsEvent("level up");
        fb.AnalyticsSetUserProperty("tier", "gold");
        assertTrue(logged("FirebaseAnalytics", "event level_end mode=hard score=10"));
        assertTrue(logged("FirebaseAnalytics", "event odd a=1"));
        assertTrue(logged("FirebaseAnalytics", "event level_up"));
        assertTrue(logged("FirebaseAnalytics", "user property tier=gold"));
    }

    @Test
    public void crashReportsLogAndToggleTheErrorText()
    {
        gme_firebase fb = load(new gme_firebase());
        fb.CrashReport_putMessage("boom");
        assertTrue(logged("FirebaseCrashlytics", "GML: boom"));
        // 1 and 0 set and clear GMLException's static flag for all exceptions.
        fb.CrashReport_showError(1);
        assertTrue(GMLException.show_error_text);
        fb.CrashReport_showError(0);
        assertFalse(GMLException.show_error_text);
    }

    @Test
    public void remoteConfigFetchesAndReportsReceivedValues() throws Exception
    {
        put("remote_config.json", "{\"coins\":\"25\",\"price\":\"2.5\",\"sale\":\"true\"}");
        System.setProperty("remote_config", cdn + "/remote_config.json");
        gme_firebase fb = load(new gme_firebase());
        // Defaults are name;value pairs, and a trailing name without a value is expected to read
        // as an empty string. Fetched values override defaults, and each value read is expected to
        // send a Received_remote event with that value.
        fb.initRemoteConfig("coins;10;title;Shop;unpaired", 1);
        until(() -> event("{id=remote_config, fetch=1.0}"));
        assertEquals(25, fb.getRemoteDouble("coins"), 0);
        assertTrue(logged("YandexMetrica", "event Received_remote {\"coins\":\"25\"}"));
        assertEquals(2.5, fb.getRemoteDouble("price"), 0);
        assertTrue(logged("YandexMetrica", "event Received_remote {\"price\":\"2.5\"}"));
        assertEquals("Shop", fb.getRemoteString("title"));
        assertEquals("", fb.getRemoteString("unpaired"));
        // Booleans come back as 1 or 0; text other than true, like "Shop", reads as 0.
        assertEquals(1, fb.getRemoteBool("sale"), 0);
        assertEquals(0, fb.getRemoteBool("title"), 0);
    }

    @Test
    public void failedFetchKeepsDefaultsAndRetriesOnceAfter30s() throws Exception
    {
        System.setProperty("remote_config", cdn + "/remote_config.json");
        gme_firebase fb = load(new gme_firebase());
        // Called twice on purpose: the frequency check at the end expects still only one retry.
        fb.initRemoteConfig("lives;3", 0);
        fb.initRemoteConfig("lives;3", 0);
        // With no file on the server, the fetch is expected to fail with fetch=0.0, keep the
        // defaults and send no Received_remote for them.
        until(() -> event("{id=remote_config, fetch=0.0}"));
        assertEquals(3, fb.getRemoteDouble("lives"), 0);
        assertFalse(logged("YandexMetrica", "event Received_remote {\"lives\":\"3\"}"));

        put("remote_config.json", "{\"lives\":\"5\"}");
        // After 29 s the retry must not have happened yet; it must happen shortly after, and
        // exactly once even after another 32 s.
        Thread.sleep(29000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(event("{id=remote_config, fetch=1.0}"));
        until(() -> event("{id=remote_config, fetch=1.0}"));
        assertEquals(5, fb.getRemoteDouble("lives"), 0);
        Thread.sleep(32000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(RunnerJNILib.events, "async 70 {id=remote_config, fetch=1.0}"));
    }

    @Test
    public void resumeSendsAfterResume()
    {
        load(new gme_firebase());
        // A pause then resume of the activity is expected to send afterResume to the runner.
        runner.pause().resume();
        assertTrue(event("{id=afterResume}"));
    }
}
