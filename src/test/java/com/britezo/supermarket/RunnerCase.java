/*
 * Sets up, before each test, what the runner provides in GameRunner. It clears the recorded runner
 * events, starts a RunnerActivity, serves a fresh temporary cdn folder with LocalServer and points
 * the code at it through GameRunner.serve. The server stops after each test. Subclasses write
 * server files with put, add extensions with load, and check logs and events. until() drives the
 * main looper, because work posted by background threads runs only when idled.
 */
package com.britezo.supermarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** The runner's part, as GameRunner plays it: RunnerActivity, loaded extensions, a local server. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunnerCase
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<RunnerActivity> runner;
    File cdn;
    LocalServer server;

    @Before
    public void start() throws Exception
    {
        // The event list is static, so it is cleared to make event() see only this test's events.
        RunnerJNILib.events.clear();
        runner = Robolectric.buildActivity(RunnerActivity.class).setup();
        // TemporaryFolder deletes the folder after each test, so files put by one test never reach
        // the next.
        cdn = tmp.newFolder("cdn");
        server = new LocalServer(cdn);
        GameRunner.serve(server.port());
    }

    @After
    public void stop()
    {
        server.stop();
    }

    <T extends RunnerSocial> T load(T ext)
    {
        // The extension joins the list before Init, as at game start in GameRunner.
        runner.get().extensions.add(ext);
        ext.Init();
        return ext;
    }

    /** Puts a file on the server; a text ending in .png names one of the example's pictures. */
    void put(String path, String text) throws IOException
    {
        File f = new File(cdn, path);
        f.getParentFile().mkdirs();
        // The source path is relative to the working directory. Files.copy throws if the target
        // exists, so a picture can be put once per path.
        if (text.endsWith(".png"))
            Files.copy(Paths.get("example/cdn/mediation/img", text), f.toPath());
        else
            Files.write(f.toPath(), text.getBytes());
    }

    static boolean logged(String tag, String msg)
    {
        // The message must match exactly, among every line logged under the tag since the last
        // clear.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    static boolean event(String e)
    {
        // The runner records async events with this prefix, so only the event body is passed.
        return RunnerJNILib.events.contains("async 70 " + e);
    }

    /** Runs the main thread until the condition holds, for 10 s at most. */
    static void until(BooleanSupplier c) throws InterruptedException
    {
        // 500 rounds with a 20 ms sleep each give about 10 s; the final assert fails the test if
        // the condition still doesn't hold.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    static Intent started()
    {
        // Each call consumes one recorded start and returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
