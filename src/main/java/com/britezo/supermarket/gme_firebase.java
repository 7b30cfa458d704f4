/*
 * Bridges the game runner to Firebase: Init creates the Analytics instance that every Analytics
 * call needs, the Crashlytics helpers pass on a switch and log lines, and initRemoteConfig loads
 * defaults, fetches values and reports the outcome. Results reach the game as async social events,
 * each a runner ds map with an id key, posted on resume and after every Remote Config fetch.
 * initRemoteConfig must run before any getRemote method, since they use the instance it sets, and
 * each failed fetch schedules a new try 30 seconds later.
 */
package com.britezo.supermarket;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.metrica.YandexMetrica;
import com.yoyogames.runner.RunnerJNILib;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class gme_firebase extends RunnerSocial
{
    /**
     * Event type the runner uses for async social events; both events in this class are sent with
     * it.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private String str_init;
    /**
     * Pending retry timer after a failed fetch, null when none is waiting; used by the fetch
     * callback and by the timer's own task.
     */
    public Timer time;
    private HashMap<String, String> map_cdn = new HashMap<>();

    private double test = 0;

    /**
     * Set after a successful fetch; getRemoteDouble reports values to analytics only once it is
     * true.
     */
    private boolean fetched = false;

    @Override
    public void Init()
    {
        AnalyticsInit();
    }
    @Override
    public void onResume()
    {
        if (RunnerActivity.CurrentActivity != null)
        {
            // Sends a ds map with id afterResume so game code can react to the app coming back;
            // skipped while there is no current activity.
            int mdsmap_event = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(mdsmap_event, "id", "afterResume");
            RunnerJNILib.CreateAsynEventWithDSMap(mdsmap_event, EVENT_OTHER_SOCIAL);
        }
    }

    @Override
    public void onPause()
    {
    }
    public void AnalyticsInit(){

        // Needs RunnerActivity.CurrentActivity; the event and user property methods use this
        // instance, so Init has to run first.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( RunnerActivity.CurrentActivity);
        Log.i("yoyo", "Init FireBase Analytics");
    }
    public void AnalyticsEvent(String eventName, String eventParam){

        // Example: "level,3,mode,hard" gives level=3 and mode=hard; keys.length/2*2 drops an
        // unpaired last item, so "a,1,b" sends only a=1, and values cannot contain commas.
        String[] keys = eventParam.split(",");

        Bundle bundle = new Bundle();
        /* Example param string:
        key1,value1,key2,value2
        */
        for (int i = 0; i < keys.length/2 *2; i+=2) {
            bundle.putString(keys[i], keys[i+1]);

            Log.i("yoyo", "Key:"+keys[i]);
            Log.i("yoyo", "Value:"+keys[i+1]);
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        Log.i("yoyo", "Analytics EVENT. NAME:"+eventName+" KEY/VALS:"+eventParam);

    }

    public void AnalyticsEvent(String eventName)
    {
        Bundle bundle = new Bundle();
        // Spaces become underscores, e.g. "level up" is logged as level_up, while the two-argument
        // form sends the name unchanged.
        String s_event = eventName.replace(' ', '_');
        mFirebaseAnalytics.logEvent(s_event, bundle);
        Log.i("yoyo", "Analytics EVENT. NAME:"+s_event);
    }

    public void AnalyticsSetUserProperty(String name, String value){
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void CrashReport_showError(double enable)
    {
        // Game booleans arrive as doubles, so anything above 0.5 counts as true.
        if (enable>0.5d)
        {
            GMLException.showErrorText(true);
        }else
        {
            GMLException.showErrorText(false);
        }
    }

    public void CrashReport_putMessage(String msg)
    {
        // Each line is prefixed with GML: in the Crashlytics log.
        FirebaseCrashlytics.getInstance().log("GML: " + msg);
    }

    public void initRemoteConfig(final String pref_s, final double developer_mode)
    {
        // The same value sets both the minimum fetch interval and the cache age passed to fetch,
        // so a nonzero developer_mode makes every fetch go to the server.
        final int mCacheExpiration;
        Log.i("yoyo", "RC Init...");
        
        // Если включен dev mode - все загружается рьяно!
        if (developer_mode!=0)
        {
            mCacheExpiration = 0;
            Log.i("yoyo", "RC developer mode.");
        }
        else 
        {
            mCacheExpiration = 43200; // 12 часов.
        }
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // Defaults come as one string split on ';' into alternating keys and values, e.g.
        // "speed;5;name;x" gives speed=5 and name=x as strings, and an unpaired last item is
        // dropped.
        String keysp[] = pref_s.split(";");

        // pair = "key;value" 
        Map<String, Object> in_map = new HashMap<>();

        for (int i = 0; i < keysp.length/2 *2; i+=2) {
            in_map.put(keysp[i], keysp[i+1]);
        }

        mFirebaseRemoteConfig.setDefaultsAsync(in_map);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(mCacheExpiration)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);


        mFirebaseRemoteConfig.fetch(mCacheExpiration).addOnCompleteListener(
                new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task)
            {
                // Every completion, success or failure, posts a remote_config event with fetch set
                // to 1 or 0.
                int mdsmap_event = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.DsMapAddString(mdsmap_event, "id", "remote_config");
                if (task.isSuccessful())
                {
                    Log.d("yoyo", "RC Fetch Succeeded");
                    RunnerJNILib.DsMapAddDouble(mdsmap_event, "fetch", 1);
                    // Fetched values take effect only after activate; until then the getters
                    // return defaults or values activated earlier.
                    mFirebaseRemoteConfig.activate();
                    fetched = true;
                    // A success cancels any pending retry timer.
                    if (time!=null)
                    {
                        time.cancel();
                        time.purge();
                        time = null;
                    }
                }
                else
                {
                    Log.d("yoyo", "RC Fetch failed");
                    RunnerJNILib.DsMapAddDouble(mdsmap_event, "fetch", 0);
                    // Retries after 30 s. The task cancels its own timer before calling
                    // initRemoteConfig again, so each retry runs once and a new timer is made only
                    // on the next failure. A pending timer is cancelled before a new one replaces it.
                    if (time!=null) time.cancel();
                    time = new Timer();
                    time.schedule(new TimerTask(){
                        public void run() {
                            if (time!=null)
                            {
                                time.cancel();
                                time.purge();
                                time = null;
                            }
                            Log.d("yoyo", "Timer fetch retry ");
                            
                            initRemoteConfig(pref_s, developer_mode);
                        }
                    }, 30*1000, 30*1000);
                }

                RunnerJNILib.CreateAsynEventWithDSMap(mdsmap_event, EVENT_OTHER_SOCIAL);
            }
                }
        );

    }

    public String getRemoteString(String key)
    {

        // Returns the activated value or the default set in initRemoteConfig;
        // mFirebaseRemoteConfig is null until initRemoteConfig has run.
        return mFirebaseRemoteConfig.getString(key);
    }

    public double getRemoteBool(String key)
    {
        // Returned as 1 or 0 because the runner passes numbers, not booleans.
        if (mFirebaseRemoteConfig.getBoolean(key))
            return 1;
        else
            return 0;
    }

    public double getRemoteDouble(String key){

        double x = mFirebaseRemoteConfig.getDouble(key);
        // The cast truncates toward zero, e.g. -2.00005 gives int_x -2 and fract_x -0.00005, so
        // the test below still reports "-2".
        int int_x = (int)x;
        double fract_x = x - int_x;


        if (fetched)
        {
            String ss;

            // Reported as an integer when the fraction is within 0.0001 of zero, e.g. 3.00001 gives
            // "3" and -2.5 gives "-2.5". Values are reported only after a successful fetch.
            if (Math.abs(fract_x) < 0.0001)
            {
                ss = "{\""+key+"\":\""+String.valueOf(int_x)+"\"}";
            }else
            {
                ss = "{\""+key+"\":\""+String.valueOf(x)+"\"}";
            }
            // Parameters are a one-key JSON object with the value as a string, e.g.
            // {"volume":"3"}.
            YandexMetrica.reportEvent("Received_remote", ss);
            Log.i("yoyo", "Received_remote "+key+": "+String.valueOf(x)+"\r\n"+ss);
        }

        return x;
    }
}
