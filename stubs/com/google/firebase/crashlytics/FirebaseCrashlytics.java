// Stand-in for Firebase Crashlytics (not served here): it logs each message for the crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance()
    {
        return instance;
    }

    public void log(String message)
    {
        Log.i("FirebaseCrashlytics", message);
    }
}
