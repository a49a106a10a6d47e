/*
 * Static facade that forwards every public call to SBSErrorTrackingCore or its shared instance.
 * InitErrorTracking hands over the context, game id and user id, with a null user id sent as an
 * empty string, and then sets the system label to android. Both NotifyError overloads turn an
 * integer severity into a label through stringForSeverity before forwarding. The other methods
 * pass breadcrumbs, ids, the system name and flags through unchanged.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.content.Context;
import android.util.Log;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadBuilder;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SBSErrorTracking {
    public static final String TAG = SBSErrorTracking.class.getSimpleName();

    /**
     * The constructor throws, so the class cannot be instantiated, even through reflection.
     */
    private SBSErrorTracking(){
        throw new IllegalAccessError();
    }

    public static void InitErrorTracking(@NotNull Context context, @NotNull String gameId, @Nullable String userId) {
        SBSErrorTrackingCore.init(context, gameId, userId != null ? userId: "");
        // This runs after init, so the system label starts as android; SetSBSSystem can replace it
        // later.
        SBSErrorTrackingCore.setSystem("android");
    }

    public static void UpdateUserId(@NotNull String userId) {
        SBSErrorTrackingCore.updateUserId(userId);
    }

    public static void NotifyError(@NotNull String errorType, @NotNull String errorMessage, @NotNull String stackTrace, @NotNull String metadata, boolean inBackground, int severity) {
        SBSErrorTrackingCore.notifyError(errorType, errorMessage, stackTrace, metadata, inBackground, stringForSeverity(severity));
    }

    public static void AddBreadcrumb(@NotNull String breadcrumb) {
        SBSErrorTrackingCore.addBreadcrumb(breadcrumb);
    }

    public static void SetBreadcrumbBufferSize(int bufferSize) {
        SBSErrorTrackingCore.setBreadcrumbBufferSize(bufferSize);
    }

    /**
     * Makes the same core call as UpdateUserId, so both methods set the same user id.
     */
    public static void SetSBSUserId(@NotNull String sbsUserId) {
        SBSErrorTrackingCore.updateUserId(sbsUserId);
    }

    public static void SetSBSDeviceId(@NotNull String sbsDeviceId) {
        SBSErrorTrackingCore.setSbsDeviceId(sbsDeviceId);
    }

    public static void SetSBSSystem(String system) {
        SBSErrorTrackingCore.setSystem(system);
    }

    public static void enableSelfDebugLogging(boolean isEnabled) {
        SBSErrorTrackingCore.shared.setDebugLoggingEnabled(isEnabled);
    }

    /**
     * Passes null as the second argument and true as the third, so a severity of 1 sends this
     * throwable as fatal.
     */
    public static void NotifyError(Throwable exception, int severity) {
        SBSErrorTrackingCore.notifyError(exception, null, true, stringForSeverity(severity));
    }

    /**
     * Sets a static flag on PayloadBuilder, so it applies to payloads built after the call.
     */
    public static void UseOptionalDeviceInfo(boolean useOptional) {
        PayloadBuilder.useOptionalInfo = useOptional;
    }

    public static void Print(String text) {
        Log.v(TAG, "[Print]:\n" + text);
    }

    /**
     * Maps 1 to fatal, 2 to error and 3 to warning; any other value, such as 0 or 7, falls back to
     * error.
     */
    private static String stringForSeverity(int severity) {
        String s;
        switch (severity) {
            case 1:
                s = "fatal";
                break;
            case 2:
                s = "error";
                break;
            case 3:
                s = "warning";
                break;
            default:
                s = "error";

        }
        return s;
    }

}
