/*
 * Runs the whole plugin set under Robolectric as a game would, and provides helpers that the other
 * tests share. startGame resets UnityBridge's static state and builds the activity, openStore
 * registers PlayStoreStandIn as the service for the billing bind intent IabHelper uses, and
 * awaitUnity reads lines logged under the tag Unity in the form GameObject.method(argument).
 * playTheGame calls each plugin's entry points in turn and prints results rather than asserting
 * them. Order matters: openStore comes before UnityBridge.Initialize, and startErrorServer before
 * any NotifyError, since it sets where reports go.
 */
package com.pelvotix;

import android.app.Activity;
import android.content.*;
import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;
import com.pelvotix.agentalice.fixoldandroid.FixOldAndroid;
import com.pelvotix.agentalice.progressspinner.ProgressSpinner;
import com.pelvotix.agentalice.referrer.ReferralReceiver;
import com.pelvotix.androidstore.*;
import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;
import com.pelvotix.sbs.error.tracking.android.intern.*;
import com.pelvotix.sbs.error.tracking.server.ErrorTrackingServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.security.*;
import java.util.List;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Plays Unity's and Android's part; the log shows what Unity gets. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Game object name at the front of each Unity message; awaitUnity matches on it.
     */
    public static final String GAME_OBJECT = "Store";
    /**
     * Index of the next unread Unity log line, shared by all awaitUnity calls so each message is
     * consumed once; startGame resets it.
     */
    private static int unityMessagesRead;

    public static ActivityController<PaymentEnabledUnityPlayerActivity> startGame() {
        // UnityBridge's static fields outlive a test.
        ReflectionHelpers.setStaticField(UnityBridge.class, "helper", null);
        ReflectionHelpers.setStaticField(UnityBridge.class, "broadcastReceiver", null);
        ReflectionHelpers.setStaticField(UnityBridge.class, "queryState", -1);
        unityMessagesRead = 0;
        // setup() drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup();
    }

    public static PlayStoreStandIn openStore(Activity activity) {
        PlayStoreStandIn store = new PlayStoreStandIn(activity);
        // Only these two SKUs are added; any other SKU asked for, such as chest in playTheGame, is
        // not among them.
        store.addProduct("coins", "0.99");
        store.addProduct("gems", "1.99");
        // Maps this exact bind intent to the store's binder, so bindService in
        // IabHelper.startSetup connects to it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    public static String publicKey(KeyPair keys) {
        // NO_WRAP keeps the key on one line; IabHelper decodes it with Base64.DEFAULT, which
        // accepts that.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Android shows the store's buy screen and returns its answer. */
    public static void answerPurchase(Activity activity) {
        // Fires the last IntentSender the activity started, then delivers RESULT_OK with the next
        // started activity's intent as data.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the main looper until Unity gets the next call of method. */
    public static String awaitUnity(String method) throws InterruptedException {
        String call = GAME_OBJECT + "." + method + "(";
        // Up to 1000 tries 10 ms apart, about ten seconds in all; each try first runs the main
        // looper so posted results arrive.
        for (int tries = 0; tries < 1000; tries++, Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            while (unityMessagesRead < messages.size()) {
                String message = messages.get(unityMessagesRead++).msg;
                // Returns the text between the parentheses, so Store.PaymentSucceeded({...}) gives
                // {...}; non-matching lines read on the way are passed over for good.
                if (message.startsWith(call)) return message.substring(call.length(), message.length() - 1);
            }
        }
        throw new AssertionError("Unity got no " + method);
    }

    public static HttpServer startErrorServer(Consumer<String> reports) throws Exception {
        // The server's actual port is read back into serverUrl, so SBSErrorTrackingCore posts to
        // it.
        HttpServer server = ErrorTrackingServer.start(0, reports);
        SBSErrorTrackingCore.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/reports";
        return server;
    }

    @Test
    public void playTheGame() throws Exception {
        // Log lines go to standard output, so the run shows what each step logged.
        ShadowLog.stream = System.out;
        ActivityController<PaymentEnabledUnityPlayerActivity> game = startGame();
        Activity activity = game.get();
        FixOldAndroid.Fix();
        ProgressSpinner.ShowProgressSpinner();
        ProgressSpinner.HideProgressSpinner();
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        // The broadcast is delivered on the main looper, which must run before the referrer is
        // read.
        shadowOf(getMainLooper()).idle();
        System.out.println("GetReferrerString: " + ReferralReceiver.GetReferrerString());

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The store signs purchases with the private key while the bridge gets the matching public
        // key, so purchases verify.
        openStore(activity).letPurchasesThrough(keys.getPrivate());
        // chest is asked for but the store does not sell it.
        UnityBridge.Initialize(new String[] {"coins", "gems", "chest"}, GAME_OBJECT, publicKey(keys));
        awaitUnity("ProductsLoaded");
        System.out.println("GetProductQueryState: " + UnityBridge.GetProductQueryState());
        System.out.println("GetProductData: " + UnityBridge.GetProductData("coins"));
        UnityBridge.MakePurchase("coins");
        answerPurchase(activity);
        awaitUnity("PaymentSucceeded");
        System.out.println("GetLastPurchaseSignature: " + UnityBridge.GetLastPurchaseSignature());
        UnityBridge.ConsumePurchase("coins");
        awaitUnity("TransactionSucceeded");
        // A stop and restart is expected to bring another ProductsLoaded, as is the
        // purchases-updated broadcast below.
        game.stop().restart();
        awaitUnity("ProductsLoaded");
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        awaitUnity("ProductsLoaded");

        // Started before init so that the reports below reach it.
        HttpServer server = startErrorServer(report -> System.out.println("Error-tracking server got: " + report));
        SBSErrorTracking.InitErrorTracking(activity, "agent-alice", "player-1");
        SBSErrorTracking.SetSBSDeviceId("device-1");
        SBSErrorTracking.SetSBSSystem("android-example");
        SBSErrorTracking.AddBreadcrumb("level 3 started");
        SBSErrorTracking.NotifyError("NullReferenceException", "Object reference not set", "Player.Update ()", "{}", false, 2);
        SBSErrorTracking.UseOptionalDeviceInfo(true);
        SBSErrorTracking.NotifyError(new IllegalStateException("thrown in Java"), 3);
        JNICrashHandlerActivity.NativeCrashed(new NativeCrashError("SIGSEGV in libgame.so"));
        // The handler activity is built from the next intent the game started.
        Robolectric.buildActivity(JNICrashHandlerActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        // Leaves time for reports sent on background threads to reach the server before it stops.
        Thread.sleep(2000);
        server.stop(0);
    }
}
