/*
 * Writes the tracker's debug and error lines under SBSErrorTracking's tag only while the public
 * enabled flag, off by default, is set through SBSErrorTrackingCore.setDebugLoggingEnabled.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import android.util.Log;

import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;

/** The tracker's own log lines, written only while enabled. */
public final class Logger {
    public static boolean enabled;

    public static void d(String message) {
        if (enabled) Log.d(SBSErrorTracking.TAG, message);
    }

    public static void e(String message, Throwable e) {
        if (enabled) Log.e(SBSErrorTracking.TAG, message, e);
    }
}
