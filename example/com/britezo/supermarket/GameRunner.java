// The runner example: it plays the part of GameMaker's runner for the extensions, under Robolectric,
// and runs a game script of calls and player actions. See README.md for the script's lines.
package com.britezo.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as a single Robolectric test, so each script line executes inside an emulated Android app
 * with a main looper that only advances when idle() or a wait step drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner
{
    /**
     * Matches a whole line such as `gme_firebase.AnalyticsEvent("level_end", "a,1")`: group 1 is
     * the class, group 2 the method and group 3 the raw argument text. A line that doesn't match
     * is treated as a command word.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    /**
     * Each match is one argument: either a quoted string with no quote inside, or a run of
     * characters without commas or whitespace, so `"a b", 2` yields `"a b"` and `2`.
     */
    private static final Pattern ARG = Pattern.compile("\"[^\"]*\"|[^,\\s]+");

    /**
     * One instance per class name, keyed by the name as the script writes it. invoke takes its
     * target from here, and a class the script only calls statically has no entry, so its target
     * is null.
     */
    private final Map<String, Object> loaded = new HashMap<>();
    private ActivityController<RunnerActivity> runner;
    /**
     * The i_activity that an interstitial backfill started; idle() sets it back to null once the
     * activity finishes, and tap_or_back aims at it before any dialog.
     */
    private ActivityController<i_activity> picture;
    /**
     * The dialog state idle() last printed, so that only changes get a line.
     */
    private boolean dialog_showing;

    @Test
    public void run() throws Exception
    {
        // Sends android.util.Log output to stdout, so the extensions' log lines appear between the
        // script lines that caused them.
        ShadowLog.stream = System.out;
        String cdn = System.getProperty("cdn", "example/cdn");
        // A remote_config property given on the command line wins; otherwise the cdn folder's file
        // is used.
        if (System.getProperty("remote_config") == null)
            System.setProperty("remote_config", cdn + "/remote_config.json");
        LocalServer server = new LocalServer(new File(cdn));
        serve(server.port());

        List<String> script = new ArrayList<>();
        // Blank lines and lines starting with # are dropped, and the rest are trimmed before both
        // passes use them.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("game", "example/game.txt"))))
            if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                script.add(line.trim());

        // As GameMaker does at game start: one instance of each extension whose instance methods
        // the script calls, and Init() on those that extend RunnerSocial.
        runner = Robolectric.buildActivity(RunnerActivity.class).setup();
        // The first pass only makes instances and calls nothing. A class is instantiated once, at
        // the first line that names one of its non-static methods.
        for (String line : script)
        {
            Matcher m = CALL.matcher(line);
            // An unknown class gives null here, so nothing is loaded for it; the second pass then
            // fails on that line and prints the error.
            Class<?> c = m.matches() ? extension(m.group(1)) : null;
            if (c != null && !loaded.containsKey(m.group(1)))
            {
                for (Method method : c.getMethods())
                    if (method.getName().equals(m.group(2)) && !Modifier.isStatic(method.getModifiers()))
                    {
                        // This needs a no-argument constructor. The pass has no catch, so a
                        // failure here ends the whole run.
                        Object ext = c.getDeclaredConstructor().newInstance();
                        loaded.put(m.group(1), ext);
                        // Only RunnerSocial subclasses join the activity's list, and only those
                        // get Init below.
                        if (ext instanceof RunnerSocial)
                            runner.get().extensions.add((RunnerSocial) ext);
                        // Stops at the first matching method, so overloads of one name still give
                        // a single instance.
                        break;
                    }
            }
        }
        // Init runs only after every instance exists, in the order they were added, as at game
        // start.
        for (RunnerSocial ext : runner.get().extensions)
            ext.Init();

        // The second pass runs each line; an exception prints next to its line and the script
        // carries on.
        for (String line : script)
        {
            try
            {
                step(line);
            }
            catch (Exception e)
            {
                // Method.invoke wraps what the extension throws in an InvocationTargetException;
                // unwrapping it prints the extension's own exception.
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("> " + line + " !! " + t);
            }
            // Idles after every line, including failed ones, so posted work, started activities
            // and dialog changes print right after their cause.
            idle();
        }
        server.stop();
    }

    /** Points the code at the local server: the ad server, the promo server and the geo look-up. */
    static void serve(int port) throws Exception
    {
        String host = "http://127.0.0.1:" + port;
        // block_pool then fetches from the /mediation folder of the served directory.
        block_pool.set_debug(host + "/mediation", 900);
        Field srv = gm_hw_promo.class.getDeclaredField("srv");
        srv.setAccessible(true);
        // set(null, …) works only because srv is static; it is private, so setAccessible comes
        // first.
        srv.set(null, host + "/popup_promo/v2");
        // the geo look-up's fixed http URL reaches the local server as a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    private void step(String line) throws Exception
    {
        // Words for the command lines: w[0] is the command and w[1] its argument.
        String[] w = line.split("\\s+");
        Matcher m = CALL.matcher(line);
        if (m.matches())
        {
            List<Object> args = new ArrayList<>();
            Matcher a = ARG.matcher(m.group(3));
            while (a.find())
                args.add(a.group().startsWith("\"") ? a.group().substring(1, a.group().length() - 1) : (Object) Double.valueOf(a.group()));
            // Chooses the first public method with this name and argument count. Parameter types
            // are not compared.
            Method method = find(Class.forName("com.britezo.supermarket." + m.group(1)), m.group(2), args.size());
            Class<?>[] types = method.getParameterTypes();
            // int parameters get the double narrowed, so 2.9 arrives as 2; other parameters
            // receive the Double or String as parsed.
            for (int i = 0; i < types.length; i++)
                if (types[i] == int.class)
                    args.set(i, ((Double) args.get(i)).intValue());
            // For a class with no entry in loaded, the target is null, which only suits static
            // methods.
            Object result = method.invoke(loaded.get(m.group(1)), args.toArray());
            System.out.println("> " + line + (method.getReturnType() == void.class ? "" : " = " + result));
            return;
        }
        // The command is printed before it runs, so its output follows it.
        System.out.println("> " + line);
        switch (w[0])
        {
            case "wait":
                // Seconds may be fractional: `wait 1.5` gives 1500 ms of real time, during which
                // background threads run and the looper is idled about every 20 ms.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (System.currentTimeMillis() < end)
                {
                    idle();
                    Thread.sleep(20);
                }
                break;
            case "pause":
                // pause and resume drive RunnerActivity's lifecycle, as the game going to the
                // background would.
                runner.pause();
                break;
            case "resume":
                runner.resume();
                break;
            case "tap":
            case "back":
                tap_or_back(w[0].equals("back") ? null : w[1]);
                break;
            case "install":
                install(w[1]);
                break;
            case "backfill":
                backfill(w[1]);
                break;
            // The exception reaches run()'s catch and prints against the line.
            default:
                throw new IllegalArgumentException("unknown line");
        }
    }

    private static Class<?> extension(String name)
    {
        try
        {
            return Class.forName("com.britezo.supermarket." + name);
        }
        catch (ClassNotFoundException e)
        {
            return null; // the line itself reports it
        }
    }

    private static Method find(Class<?> c, String name, int count) throws NoSuchMethodException
    {
        for (Method method : c.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == count)
                return method;
        // The message carries the argument count, since only the count was matched.
        throw new NoSuchMethodException(c.getSimpleName() + "." + name + " with " + count + " arguments");
    }

    /** Runs what is posted to the main thread, prints the activities started and i_activity's result. */
    private void idle()
    {
        // idleFor advances the main looper's clock by 20 ms and runs every task due within it, so
        // posted delays pass in step with real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent i;
        // Drains every started-activity intent and prints its action with its data, or with its
        // component when there is no data.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            System.out.println("started activity: " + (i.getAction() != null ? i.getAction() + " " : "")
                    + (i.getData() != null ? i.getData() : i.getComponent().flattenToShortString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints only on a change: the assignment inside the condition flips the flag, then picks
        // the message.
        if (dialog_showing != (dialog != null && dialog.isShowing()))
            System.out.println((dialog_showing = !dialog_showing) ? "promo dialog shows" : "promo dialog closed");
        if (picture != null && picture.get().isFinishing())
        {
            System.out.println("i_activity finished: act=" + shadowOf(picture.get()).getResultIntent().getStringExtra("act"));
            // Cleared so the result prints once and later taps go to the dialog.
            picture = null;
        }
    }

    /** Taps the picture (what is null: presses back) of what shows on top: i_activity or the promo dialog. */
    private void tap_or_back(String what)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top;
        // i_activity is checked before the dialog, so it counts as on top whenever it exists.
        if (picture != null)
            top = picture.get().getWindow().getDecorView();
        else if (dialog != null && dialog.isShowing())
            top = dialog.getWindow().getDecorView();
        else
            throw new IllegalStateException("nothing shows");
        if (what == null)
        {
            if (picture != null)
                picture.get().onBackPressed();
            else
                dialog.onBackPressed();
            return;
        }
        // The picture layout is the first child of the content view. "body" taps its first child;
        // any other word taps its last child, the close picture.
        ViewGroup layout = (ViewGroup) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(what.equals("body") ? 0 : layout.getChildCount() - 1).performClick();
    }

    /**
     * Registers the package together with a launcher activity named pack.MainActivity, so code
     * that looks up the package or its launch intent finds it; the tests call this as well.
     */
    static void install(String pack) throws Exception
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pack, pack + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private void backfill(String type)
    {
        // The listener may answer later; its output then prints during a following idle or wait.
        block_pool.get(type, new block_pool.getListener()
        {
            @Override
            public void fail(int f)
            {
                System.out.println("backfill " + type + ": fail(" + f + ")");
            }

            @Override
            public void success(String img_path, String img_close_path, String url, String pack)
            {
                System.out.println("backfill " + type + ": success(" + img_path + ", " + img_close_path + ", " + url + ", " + pack + ")");
                // Only interstitials are shown; other types are just printed.
                if (!type.equals("inter"))
                    return;
                // as the game's ads code does with an interstitial
                Intent intent = new Intent(runner.get(), i_activity.class);
                intent.putExtra("uri", url);
                intent.putExtra("so", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                intent.putExtra("body", img_path);
                intent.putExtra("close", img_close_path);
                // The request is recorded and later printed by idle(), but Robolectric does not
                // create the activity, so it is built here from the same intent and kept in
                // picture.
                runner.get().startActivityForResult(intent, 1);
                picture = Robolectric.buildActivity(i_activity.class, intent).setup();
            }
        });
    }
}
