/*
 * Tests UnityBridge's store flow end to end against PlayStoreStandIn, reading results from the
 * Unity log lines through UnityHostExample's helpers. Each test starts a fresh game and store,
 * while one RSA key pair is kept in a static field for all tests. Signing decides the path the
 * tests expect: the bridge's own key gives PaymentSucceeded, another key TransactionFailed, and no
 * letPurchasesThrough call gives TransactionCancelled.
 */
package com.pelvotix.androidstore;

import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.*;

import static android.os.Looper.getMainLooper;
import static com.pelvotix.UnityHostExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private static KeyPair keys;
    private ActivityController<PaymentEnabledUnityPlayerActivity> game;
    private PlayStoreStandIn store;

    @Before
    public void startGameWithStore() throws Exception {
        // Generated on the first test only and reused by the rest.
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        game = startGame();
        store = openStore(game.get());
    }

    private String initialize(String... skus) throws Exception {
        UnityBridge.Initialize(skus, GAME_OBJECT, publicKey(keys));
        // Returns the argument of the ProductsLoaded message.
        return awaitUnity("ProductsLoaded");
    }

    private void purchaseCoins() {
        UnityBridge.MakePurchase("coins");
        answerPurchase(game.get());
    }

    private void sendPurchasesUpdated() {
        game.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void initializeLoadsTheProductsTheStoreSells() throws Exception {
        // Of the three SKUs asked for, crown is not in the store, so the expected list is
        // gems|coins, joined by |.
        assertEquals("gems|coins", initialize("gems", "crown", "coins"));
        assertEquals(2, UnityBridge.GetProductQueryState());
        assertEquals("1.99", new JSONObject(UnityBridge.GetProductData("gems")).getString("price"));
    }

    @Test
    public void billingUnavailableGivesNoProductsAndStateThree() throws Exception {
        // Makes bindService fail for the billing action, which IabHelper reports as
        // BILLING_UNAVAILABLE without any connection.
        shadowOf(game.get().getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals("", initialize("coins"));
        assertEquals(3, UnityBridge.GetProductQueryState());
    }

    @Test
    public void paidPurchaseIsReportedWithItsSignature() throws Exception {
        store.letPurchasesThrough(keys.getPrivate());
        initialize("coins", "gems");
        assertEquals(1, UnityBridge.GetProductQueryState());
        purchaseCoins();
        assertEquals("coins", new JSONObject(awaitUnity("PaymentSucceeded")).getString("productId"));
        // Checks the signature's length, not its content.
        assertEquals(344, UnityBridge.GetLastPurchaseSignature().length());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        initialize("coins");
        purchaseCoins();
        assertEquals("coins", awaitUnity("TransactionCancelled"));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefusedBoughtAndOwned() throws Exception {
        // Signed with a fresh key the bridge does not know, so IabHelper.verify refuses it.
        store.letPurchasesThrough(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        initialize("coins");
        purchaseCoins();
        assertEquals("coins", awaitUnity("TransactionFailed"));
        // After this broadcast the inventory is queried again, and IabHelper drops owned purchases
        // that fail verification, so no PaymentSucceeded is expected to appear.
        sendPurchasesUpdated();
        awaitUnity("ProductsLoaded");
        assertFalse(ShadowLog.getLogsForTag("Unity").toString().contains("PaymentSucceeded"));
    }

    @Test
    public void consumeTakesOnlyTheLastPurchasesSku() throws Exception {
        store.letPurchasesThrough(keys.getPrivate());
        initialize("coins");
        purchaseCoins();
        awaitUnity("PaymentSucceeded");
        try {
            // Consuming a SKU other than the last purchase's is expected to throw.
            UnityBridge.ConsumePurchase("gems");
            fail("consumed another SKU than the last purchase's");
        } catch (Exception expected) {
        }
        UnityBridge.ConsumePurchase("coins");
        assertEquals("coins", awaitUnity("TransactionSucceeded"));
        // Asks the store directly, checking that no owned purchase remains.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void ownedPurchasesAreQueriedOnRestartAndUpdateButNotWhileStopped() throws Exception {
        store.letPurchasesThrough(keys.getPrivate());
        initialize("coins");
        purchaseCoins();
        String owned = awaitUnity("PaymentSucceeded");
        // While stopped, the broadcast must not lead to UpdatePurchases in the bridge's log tag.
        game.stop();
        sendPurchasesUpdated();
        assertFalse(ShadowLog.getLogsForTag("InAppPurchases.UnityBridge").toString().contains("UpdatePurchases"));
        game.restart();
        // The restart is expected to report the owned purchase again with the same data string.
        assertEquals(owned, awaitUnity("PaymentSucceeded"));
        sendPurchasesUpdated();
        assertEquals(owned, awaitUnity("PaymentSucceeded"));
    }
}
