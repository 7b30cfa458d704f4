// Stand-in for Firebase Analytics (not served here): it logs each event and user property it gets.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs rather than sends; a null params bundle throws here, though Firebase accepts one.
 */
public class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet())
            sb.append(' ').append(key).append('=').append(params.get(key));
        Log.i(TAG, "event " + name + sb);
    }

    public void setUserProperty(String name, String value)
    {
        Log.i(TAG, "user property " + name + "=" + value);
    }
}
