/*
 * Turns an error into the JSON report that SBSErrorTrackingCore sends: build wraps one event in an
 * object with the notifier's name, version and an events array of length one. The exception part
 * comes from one of two exception overloads, raw strings or a Throwable whose stack frames become
 * objects, and build embeds it unchanged. App, device and tracker identity are read afresh on each
 * build from the core's context and SBSInfo, so init must have run first. Device state is added
 * only while useOptionalInfo is set.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvotix.sbs.error.tracking.android.intern.Constants.*;

/** Builds one report: the notifier's globals and one event. */
public class PayloadBuilder {
    /**
     * Global switch read on every build; while false the device object holds only the Build fields
     * and no system service is queried.
     */
    public static boolean useOptionalInfo;

    /**
     * A null SBSInfo, before init, makes this throw, and the caller only logs it.
     */
    static JSONObject build(SBSErrorTrackingCore core, String severity, String metadata, JSONObject exception) throws Exception {
        Context context = core.getApplicationContext();
        SBSInfo info = core.getSbsInfo();
        // metadata is stored as the string given, so "{}" arrives as a quoted string, not a nested
        // object; JSONObject.put drops a key whose value is null. Breadcrumbs are a copy taken
        // under the core's lock, and createdAt is milliseconds since the epoch.
        JSONObject event = new JSONObject()
                .put(SEVERITY.value, severity)
                .put(APP.value, app(context))
                .put(DEVICE.value, device(context))
                .put("exception", exception)
                .put(SBS_INFO.value, new JSONObject().put(TRACKING_ID.value, info.trackingId).put(USER_ID.value, info.userId)
                        .put(DEVICE_ID.value, info.deviceId).put(SYSTEM.value, info.system).put(GAME_ID.value, info.gameId))
                .put(META_DATA.value, metadata)
                .put(BREADCRUMBS.value, new JSONArray(SBSErrorTrackingCore.getBreadcrumbs()))
                .put(CONTEXT.value, context.getClass().getName())
                .put(CREATED_AT.value, System.currentTimeMillis());
        return new JSONObject().put(NOTIFIER_VERSION.value, "1.0").put(NOTIFIER_NAME.value, "SBSErrorTracking Android")
                .put(EVENTS.value, new JSONArray().put(event));
    }

    /**
     * The text form, for errors described outside Java: the stack trace stays one raw string,
     * unlike the frame array of the Throwable overload.
     */
    static JSONObject exception(String errorType, String errorMessage, String stackTrace) throws JSONException {
        return new JSONObject().put(ERROR_TYPE.value, errorType).put(ERROR_MESSAGE.value, errorMessage).put(STACKTRACE_RAW.value, stackTrace);
    }

    /** Frames of the app's package are inProject. */
    static JSONObject exception(Throwable exception, String packageName) throws JSONException {
        JSONArray frames = new JSONArray();
        // The file is NATIVE_METHOD's value for native frames and UNKNOWN's when the name is
        // missing; the line number is passed on as given, negative when unknown.
        for (StackTraceElement element : exception.getStackTrace()) {
            String file = element.isNativeMethod() ? NATIVE_METHOD.value
                    : element.getFileName() != null ? element.getFileName() : UNKNOWN.value;
            // inProject is a prefix test on the class name: with package com.example.game, the
            // class com.example.game.Player counts as in project.
            frames.put(new JSONObject().put(METHOD.value, element.getClassName() + "." + element.getMethodName()).put(FILE.value, file)
                    .put(LINE_NUMBER.value, element.getLineNumber()).put(IN_PROJECT.value, element.getClassName().startsWith(packageName)));
        }
        // nativeError lets the report tell NativeCrashError apart; a null message leaves the
        // message key out.
        return new JSONObject().put(ERROR_TYPE.value, exception.getClass().getName()).put(ERROR_MESSAGE.value, exception.getMessage())
                .put(STACKTRACE.value, frames).put(NATIVE_ERROR.value, exception instanceof NativeCrashError);
    }

    private static JSONObject app(Context context) throws Exception {
        // getPackageInfo's checked exception is why app, and so build, throws Exception.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new JSONObject().put(VERSION.value, info.versionName).put(TECHNICAL_VERSION.value, info.versionCode)
                .put(PACKAGE_NAME.value, context.getPackageName());
    }

    private static JSONObject device(Context context) throws JSONException {
        JSONObject device = new JSONObject().put(OS_NAME.value, "android").put(OS_VERSION.value, Build.VERSION.RELEASE)
                .put(API_LEVEL.value, Build.VERSION.SDK_INT).put(MODEL.value, Build.MODEL).put(MANUFACTURER.value, Build.MANUFACTURER);
        if (useOptionalInfo) device.put(DEVICE_STATE.value, deviceState(context));
        return device;
    }

    private static JSONObject deviceState(Context context) throws JSONException {
        // Each value is read when the report is built, not when the error happened.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled if either GPS or network location is on; any orientation
        // other than landscape, square and undefined included, is reported as portrait.
        JSONObject state = new JSONObject()
                .put(NETWORK_ACCESS.value, network != null && network.isConnected())
                .put(LOCATION_STATUS.value, location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "enabled" : "disabled")
                .put(FREE_DISK.value, Environment.getDataDirectory().getUsableSpace())
                .put(ORIENTATION.value, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
                .put(FREE_MEMORY.value, memory.availMem);
        // Registering a null receiver for the sticky battery intent returns its last value without
        // leaving a registration behind.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Level is EXTRA_LEVEL over EXTRA_SCALE as a fraction: level 45 of scale 100 gives
            // 0.45, and a missing level gives -1 divided by the scale.
            state.put(CHARGING.value, status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
                    .put(BATTERY_LEVEL.value, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, 1));
        }
        return state;
    }
}
