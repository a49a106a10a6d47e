/*
 * Reports native C/C++ crashes by passing them through a fresh activity. NativeCrashed copies the
 * current SBSInfo ids and the crash object into an Intent and starts this activity in a new task.
 * onCreate then re-initializes tracking from those extras, restores each id, sends the crash as a
 * fatal error and finishes. The Intent extras are the only state passed between the two steps.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

/**
 * This class is used to report JNI Errors (Errors that are thrown by C/C++).
 */
public class JNICrashHandlerActivity extends Activity {

    /**
     * Takes both the context and the ids from SBSErrorTrackingCore.shared, so it relies on the
     * core already holding them.
     */
    public static void NativeCrashed(NativeCrashError e) {
        Context context = SBSErrorTrackingCore.shared.getApplicationContext();
        Intent intent = new Intent(context, JNICrashHandlerActivity.class);
        // A new task is required when the context is not an activity, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SBSInfo sbsInfo = SBSErrorTrackingCore.shared.getSbsInfo();
        intent.putExtra(Constants.DEVICE_ID.value, sbsInfo.deviceId);
        intent.putExtra(Constants.GAME_ID.value, sbsInfo.gameId);
        intent.putExtra(Constants.SYSTEM.value, sbsInfo.system);
        intent.putExtra(Constants.USER_ID.value, sbsInfo.userId);
        intent.putExtra(Constants.TRACKING_ID.value, sbsInfo.trackingId);

        // The crash object travels as an extra and is cast back to Throwable in onCreate.
        intent.putExtra(Constants.NATIVE_ERROR.value, e);

        assert context != null;
        context.startActivity(intent);
        // Finishes the caller only when the context is itself an activity.
        if (context instanceof Activity) ((Activity) context).finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing user id extra comes back as null, and InitErrorTracking turns it into an empty
        // string.
        SBSErrorTracking.InitErrorTracking(this, intent.getExtras().getString(Constants.GAME_ID.value), intent.getExtras().getString(Constants.USER_ID.value));
        SBSErrorTrackingCore.setSbsDeviceId(intent.getExtras().getString(Constants.DEVICE_ID.value));
        SBSErrorTrackingCore.setSystem(intent.getExtras().getString(Constants.SYSTEM.value));
        // Overwrites the tracking id with the one carried over from the crashing session.
        SBSErrorTrackingCore.shared.getSbsInfo().trackingId = intent.getExtras().getString(Constants.TRACKING_ID.value);

        Throwable exception = (Throwable) intent.getExtras().get(Constants.NATIVE_ERROR.value);
        Logger.e(exception.getMessage(), exception);
        SBSErrorTracking.NotifyError(exception, 1);
        finish();
    }
}
