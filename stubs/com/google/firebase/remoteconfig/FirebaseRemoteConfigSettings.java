// Stand-in for Firebase Remote Config's settings (not served here); the stand-in's fetch takes its
// interval as an argument, so the settings carry nothing it reads.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings
{
    public static class Builder
    {
        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
