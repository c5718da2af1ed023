package com.hg.framework;

import android.os.Build;

/**
 * The platform half of FrameworkWrapper: the log channel to the native side and the platform's
 * part of startup.
 */
public class FrameworkWrapperPlatform
{
    /**
     * Called first by FrameworkWrapper.startup(); tells the native side which app and device it
     * runs on.
     */
    public static void startup()
    {
        FrameworkWrapper.logInfo("FrameworkWrapper startup: " + FrameworkWrapper.getPackageName() + " " + FrameworkWrapper.getVersionNumber()
                + " on " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
    }

    /**
     * Writes a line to the native log, at a level from 0 (verbose) to 4 (error).
     */
    public static native void nativeLog(int level, String message);
}
