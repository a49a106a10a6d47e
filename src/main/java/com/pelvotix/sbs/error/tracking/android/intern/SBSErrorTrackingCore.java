/*
 * Keeps the tracker's state in one shared instance that the static methods act on: init sets the
 * context and a fresh SBSInfo, the setters change that info, and notifyError builds a report
 * through PayloadBuilder and POSTs it as JSON to serverUrl. Breadcrumbs form a bounded list
 * guarded by the class lock. init must come before the setters and notifyError, since they
 * dereference the info and context it sets.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.content.Context;

import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Holds the tracker's state and POSTs each report to the error-tracking server. */
public class SBSErrorTrackingCore {
    /**
     * Read at each send, so a change affects later reports only.
     */
    public static String serverUrl = "http://localhost:8765/reports";

    /** Exists before init, so debug logging can be enabled first. */
    public static final SBSErrorTrackingCore shared = new SBSErrorTrackingCore();

    private Context context;
    private SBSInfo sbsInfo;
    private final LinkedList<String> breadcrumbs = new LinkedList<String>();
    /**
     * Most breadcrumbs kept; once over it the oldest are dropped first.
     */
    private int breadcrumbBufferSize = 20;

    public static void init(Context context, String gameId, String userId) {
        shared.context = context;
        // Each init makes a new SBSInfo, hence a new tracking id, and drops the system and device
        // id set earlier.
        shared.sbsInfo = new SBSInfo(gameId, userId);
    }

    public static void setSystem(String system) {
        shared.sbsInfo.system = system;
    }

    public static void updateUserId(String userId) {
        shared.sbsInfo.userId = userId;
    }

    public static void setSbsDeviceId(String deviceId) {
        shared.sbsInfo.deviceId = deviceId;
    }

    public static synchronized void addBreadcrumb(String breadcrumb) {
        shared.breadcrumbs.add(breadcrumb);
        // Re-applying the current size trims the list: with size 20 and 20 kept, the 21st add
        // removes the first.
        setBreadcrumbBufferSize(shared.breadcrumbBufferSize);
    }

    /**
     * A negative size counts as zero and empties the list; shrinking trims the oldest entries at
     * once.
     */
    public static synchronized void setBreadcrumbBufferSize(int bufferSize) {
        shared.breadcrumbBufferSize = bufferSize;
        while (shared.breadcrumbs.size() > Math.max(bufferSize, 0)) shared.breadcrumbs.removeFirst();
    }

    /**
     * A failure to build the report is only logged and never reaches the caller; send logs its own
     * failures the same way.
     */
    public static void notifyError(String errorType, String errorMessage, String stackTrace, String metadata, boolean inBackground, String severity) {
        try {
            send(PayloadBuilder.build(shared, severity, metadata, PayloadBuilder.exception(errorType, errorMessage, stackTrace)), inBackground);
        } catch (Exception e) {
            Logger.e("Could not build the report", e);
        }
    }

    public static void notifyError(Throwable exception, String metadata, boolean inBackground, String severity) {
        try {
            // The app's package name marks in-project frames; before init the null context throws
            // here and is logged.
            send(PayloadBuilder.build(shared, severity, metadata, PayloadBuilder.exception(exception, shared.context.getPackageName())), inBackground);
        } catch (Exception e) {
            Logger.e("Could not build the report", e);
        }
    }

    /**
     * Sets Logger's global flag, so it works on the shared instance before init.
     */
    public void setDebugLoggingEnabled(boolean isEnabled) {
        Logger.enabled = isEnabled;
    }

    public Context getApplicationContext() {
        return context;
    }

    public SBSInfo getSbsInfo() {
        return sbsInfo;
    }

    /**
     * A copy, so the report's array does not change as later breadcrumbs come in.
     */
    static synchronized List<String> getBreadcrumbs() {
        return new ArrayList<String>(shared.breadcrumbs);
    }

    /**
     * With inBackground false the POST runs on the caller's thread and blocks it until the server
     * answers.
     */
    private static void send(final JSONObject report, boolean inBackground) {
        Runnable post = new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(report.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the response code waits for the answer; the code is only logged, so
                    // any status counts as sent.
                    Logger.d("Report sent, the server answered " + connection.getResponseCode());
                } catch (Exception e) {
                    Logger.e("Could not send the report", e);
                }
            }
        };
        if (inBackground) new Thread(post).start();
        else post.run();
    }
}
