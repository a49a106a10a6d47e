/*
 * Checks, under Robolectric, what SBSErrorTracking sends to a local error server, whose POSTed
 * bodies land in the reports queue. Before each test the server starts and tracking is initialised
 * for game "game" and player "player". Each test then triggers a report and reads the first event
 * of the next body that arrives. The server is stopped after every test.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.app.Activity;

import com.pelvotix.UnityHostExample;
import com.pelvotix.sbs.error.tracking.android.intern.*;
import com.sun.net.httpserver.HttpServer;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SBSErrorTrackingTest {
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly started game
     * activity.
     */
    private final Activity activity = UnityHostExample.startGame().get();
    private HttpServer server;

    @Before
    public void startTracking() throws Exception {
        // The server starts before tracking is initialised, so any report sent from then on
        // reaches the queue.
        server = UnityHostExample.startErrorServer(reports::add);
        SBSErrorTracking.InitErrorTracking(activity, "game", "player");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges, freeing the port for the
        // next test.
        server.stop(0);
    }

    private JSONObject nextEvent() throws Exception {
        // Waits at most ten seconds; if no report came, poll gives null, the parse throws and the
        // test fails instead of hanging. Only the first entry of the body's "events" array is
        // checked.
        return new JSONObject(reports.poll(10, TimeUnit.SECONDS)).getJSONArray("events").getJSONObject(0);
    }

    private JSONObject notifyAndReceive(int severity) throws Exception {
        SBSErrorTracking.NotifyError("Error", "message", "trace", "", false, severity);
        return nextEvent();
    }

    @Test
    public void reportsCarryTheIdsSetSinceInit() throws Exception {
        SBSErrorTracking.SetSBSUserId("player-2");
        SBSErrorTracking.SetSBSDeviceId("device");
        SBSErrorTracking.SetSBSSystem("system");
        JSONObject ids = notifyAndReceive(2).getJSONObject("sbsInfo");
        // The trackingId has 36 characters, the usual text form of a UUID. remove takes it out so
        // the rest can be compared as one exact string, key order included.
        assertEquals(36, ids.remove("trackingId").toString().length());
        // userId is "player-2" rather than "player" from init, so the setter replaces the id given
        // at init.
        assertEquals("{\"userId\":\"player-2\",\"deviceId\":\"device\",\"system\":\"system\",\"gameId\":\"game\"}", ids.toString());
    }

    @Test
    public void unityErrorIsReportedRawWithItsSeverity() throws Exception {
        // The trace string must come back unchanged as stacktraceRaw.
        SBSErrorTracking.NotifyError("NullReferenceException", "not set", "Player.Update ()", "{}", true, 3);
        assertEquals("Player.Update ()", nextEvent().getJSONObject("exception").getString("stacktraceRaw"));
        // Severity codes index this table: 0 gives "error", 1 "fatal", 3 "warning", and 2 and 4
        // "error".
        String[] severities = {"error", "fatal", "error", "warning", "error"};
        for (int severity = 0; severity < 5; severity++) assertEquals(severities[severity], notifyAndReceive(severity).get("severity"));
    }

    @Test
    public void throwableIsReportedFrameByFrame() throws Exception {
        Throwable error = new IllegalStateException("boom");
        // Line -2 is how StackTraceElement marks a native method, and -1 with a null file is an
        // unknown location.
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement("game.A", "b", "A.java", 12),
                new StackTraceElement("game.A", "c", null, -2), new StackTraceElement("game.A", "d", null, -1)});
        SBSErrorTracking.NotifyError(error, 3);
        JSONObject exception = nextEvent().getJSONObject("exception");
        assertEquals("java.lang.IllegalStateException", exception.get("errorType"));
        // A Java throwable must be flagged as not native, unlike the crash in the last test.
        assertFalse(exception.getBoolean("nativeError"));
        JSONArray frames = exception.getJSONArray("stacktrace");
        // The method field joins class and method name, so "game.A" and "b" give "game.A.b".
        assertEquals("game.A.b", frames.getJSONObject(0).get("method"));
        assertEquals("<Native Method>", frames.getJSONObject(1).get("file"));
        assertEquals("Unknown", frames.getJSONObject(2).get("file"));
    }

    @Test
    public void breadcrumbBufferKeepsTheNewestOldestFirst() throws Exception {
        SBSErrorTracking.SetBreadcrumbBufferSize(2);
        for (String breadcrumb : new String[] {"menu", "level", "boss"}) SBSErrorTracking.AddBreadcrumb(breadcrumb);
        // With room for two, the third breadcrumb pushes out "menu", and the rest stay in the
        // order they were added.
        assertEquals("[\"level\",\"boss\"]", notifyAndReceive(2).get("breadcrumbs").toString());
    }

    @Test
    public void deviceStateIsReportedOnlyWhenOptionalInfoIsOn() throws Exception {
        SBSErrorTracking.UseOptionalDeviceInfo(false);
        // The setting takes effect on the very next report, so toggling it inside one test is
        // enough.
        assertFalse(notifyAndReceive(2).getJSONObject("device").has("deviceState"));
        SBSErrorTracking.UseOptionalDeviceInfo(true);
        assertTrue(notifyAndReceive(2).getJSONObject("device").getJSONObject("deviceState").has("freeMemory"));
    }

    @Test
    public void ownLogLinesOnlyWhenEnabledPrintAlways() throws Exception {
        SBSErrorTracking.enableSelfDebugLogging(false);
        SBSErrorTracking.Print("hello");
        notifyAndReceive(2);
        // Counts are cumulative within the test: the single line comes from Print, so the report
        // sent while self-logging was off logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag(SBSErrorTracking.TAG).size());
        SBSErrorTracking.enableSelfDebugLogging(true);
        notifyAndReceive(2);
        // After self-logging is enabled, one report adds exactly one line.
        assertEquals(2, ShadowLog.getLogsForTag(SBSErrorTracking.TAG).size());
    }

    @Test
    public void nativeCrashIsReportedFatalWithTheCarriedIds() throws Exception {
        SBSErrorTracking.SetSBSDeviceId("device");
        SBSErrorTracking.SetSBSSystem("system");
        // The ids of a normal report, trackingId included, are captured so the crash report can be
        // compared with them.
        String ids = notifyAndReceive(2).get("sbsInfo").toString();
        JNICrashHandlerActivity.NativeCrashed(new NativeCrashError("SIGSEGV"));
        // A native crash must finish the game activity and start the crash handler activity.
        assertTrue(activity.isFinishing());
        // Creating the handler from the intent the game started is what makes the crash report go
        // out.
        Robolectric.buildActivity(JNICrashHandlerActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        JSONObject event = nextEvent();
        assertEquals("fatal", event.get("severity"));
        assertTrue(event.getJSONObject("exception").getBoolean("nativeError"));
        assertEquals(ids, event.get("sbsInfo").toString());
        // The test only requires this second crash, after init with the application rather than an
        // activity, to return without throwing.
        SBSErrorTracking.InitErrorTracking(activity.getApplication(), "game", "player");
        JNICrashHandlerActivity.NativeCrashed(new NativeCrashError("SIGSEGV"));
    }
}
