// Stand-in for GameMaker's runner activity (an engine, not rebuilt): it sets the statics that the
// extensions read when it is created and forwards its pause and resume to the loaded extensions.
package com.britezo.supermarket;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.List;

public class RunnerActivity extends Activity
{
    public static RunnerActivity CurrentActivity;
    public static Handler ViewHandler;

    /** The extensions that the runner has loaded, in load order. */
    public final List<RunnerSocial> extensions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        ViewHandler = new Handler(Looper.getMainLooper());
        RunnerJNILib.ms_context = this;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (RunnerSocial ext : extensions)
            ext.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (RunnerSocial ext : extensions)
            ext.onResume();
    }
}
