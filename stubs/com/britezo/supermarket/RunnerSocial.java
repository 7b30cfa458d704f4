// Stand-in for GameMaker's runner base class of social extensions (an engine, not rebuilt): the
// runner calls these and the extensions override what they need.
package com.britezo.supermarket;

public class RunnerSocial
{
    public void Init()
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }
}
