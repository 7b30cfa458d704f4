// Stand-in for Firebase Remote Config (not served here). fetch reads the server's values from the
// JSON object in the file named by the system property remote_config, and fails when that file is
// missing or not a JSON object; activate makes the fetched values answer before the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fetch and activate finish at once, and fetch rereads the file whatever interval it is given,
 * unlike Firebase, which keeps its cached values until that interval has passed.
 */
public class FirebaseRemoteConfig
{
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance()
    {
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values)
    {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet())
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        // The settings are ignored here.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds)
    {
        try (Reader r = new FileReader(System.getProperty("remote_config")))
        {
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                values.put(e.getKey(), e.getValue().getAsString());
            fetched.clear();
            fetched.putAll(values);
            return Tasks.forResult(null);
        }
        catch (Exception e)
        {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> activate()
    {
        active.clear();
        active.putAll(fetched);
        // Always true here, while Firebase gives false when the fetched values were already
        // active.
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key)
    {
        String v = active.get(key);
        if (v == null)
            v = defaults.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key)
    {
        return TRUE.matcher(getString(key)).matches();
    }

    public double getDouble(String key)
    {
        try
        {
            return Double.parseDouble(getString(key));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
