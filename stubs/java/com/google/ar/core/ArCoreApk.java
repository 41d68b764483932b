// Stand-in for ARCore's availability check (the AR device; not served by Maven Central): the
// stand-in device supports AR and has ARCore installed.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk
{
    public enum Availability
    {
        SUPPORTED_INSTALLED;

        public boolean isSupported()
        {
            return true;
        }
    }

    private static final ArCoreApk instance = new ArCoreApk();

    public static ArCoreApk getInstance()
    {
        return instance;
    }

    public Availability checkAvailability(Context context)
    {
        return Availability.SUPPORTED_INSTALLED;
    }
}
