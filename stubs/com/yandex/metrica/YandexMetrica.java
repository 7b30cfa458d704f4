// Stand-in for the Yandex metrics library (not served here): it logs each event it gets.
package com.yandex.metrica;

import android.util.Log;

public class YandexMetrica
{
    private static final String TAG = "YandexMetrica";

    public static void reportEvent(String name)
    {
        Log.i(TAG, "event " + name);
    }

    public static void reportEvent(String name, String params)
    {
        Log.i(TAG, "event " + name + " " + params);
    }
}
