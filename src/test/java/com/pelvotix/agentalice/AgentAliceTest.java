/*
 * Checks three small plugins against a started game activity: FixOldAndroid on a faked API level
 * 15, ProgressSpinner's single dialog, and ReferralReceiver's stored referrer. JUnit makes a new
 * instance per test, so the activity field gives each test a freshly started game.
 */
package com.pelvotix.agentalice;

import android.app.*;
import android.content.Intent;
import android.os.Build;

import com.pelvotix.UnityHostExample;
import com.pelvotix.agentalice.fixoldandroid.FixOldAndroid;
import com.pelvotix.agentalice.progressspinner.ProgressSpinner;
import com.pelvotix.agentalice.referrer.ReferralReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentAliceTest {
    private final Activity activity = UnityHostExample.startGame().get();

    @Test
    public void fixLoadsAsyncTaskOnOldAndroidWithoutFailing() {
        // Robolectric lets the static SDK_INT be overwritten to mimic an old device; the test
        // passes when nothing was logged under the FIX OldAndroid tag.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        FixOldAndroid.Fix();
        assertTrue(ShadowLog.getLogsForTag("FIX OldAndroid").isEmpty());
    }

    @Test
    public void spinnerShownTwiceIsOneDialogAndHides() {
        ProgressSpinner.ShowProgressSpinner();
        ProgressSpinner.ShowProgressSpinner();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        ProgressSpinner.HideProgressSpinner();
        assertFalse(spinner.isShowing());
    }

    @Test
    public void referrerIsStoredHandedOnAndKeptOverAnEmptyOne() {
        // Empty before this test sent any referrer broadcast.
        assertEquals("", ReferralReceiver.GetReferrerString());
        sendReferrer("utm_source=ad");
        assertEquals("utm_source=ad", ReferralReceiver.GetReferrerString());
        assertEquals(1, ShadowLog.getLogsForTag("CampaignTrackingReceiver").size());
        // An empty referrer is expected to leave the stored one in place.
        sendReferrer("");
        assertEquals("utm_source=ad", ReferralReceiver.GetReferrerString());
    }

    private void sendReferrer(String referrer) {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Runs the main looper so the broadcast is delivered before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }
}
