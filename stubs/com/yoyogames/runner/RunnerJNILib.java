// Stand-in for GameMaker's native runner bridge (an engine, not rebuilt): DS maps are kept as real
// maps by id, and each async event is printed and kept in events where a test can read it.
package com.yoyogames.runner;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnerJNILib
{
    public static Context ms_context;

    /** Each async event as printed, e.g. "async 70 {id=remote_config, fetch=1.0}". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static final Map<Integer, Map<String, Object>> maps = new HashMap<>();
    private static int next_id = 1;

    /** A new empty map; the extensions add their entries one by one and pass no initial ones. */
    public static synchronized int jCreateDsMap(String[] keys, String[] values, double[] dvalues)
    {
        maps.put(next_id, new LinkedHashMap<>());
        return next_id++;
    }

    public static synchronized void DsMapAddString(int map, String key, String value)
    {
        maps.get(map).put(key, value);
    }

    public static synchronized void DsMapAddDouble(int map, String key, double value)
    {
        maps.get(map).put(key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int event)
    {
        String s = "async " + event + " " + maps.remove(map);
        System.out.println(s);
        events.add(s);
    }
}
