/*
 * Unity activity subclass that routes billing results to the shared IabHelper and ties the
 * purchase-update receiver to the activity's visibility: onStop unregisters it through
 * UnityBridge.Stop, and onRestart registers it again and requests a fresh inventory.
 */
package com.pelvotix.androidstore;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.pelvotix.androidstore.uitils.IabHelper;

public class PaymentEnabledUnityPlayerActivity extends UnityPlayerActivity {
    static final String TAG = "InAppPurchases.HandlePaymentCallbackActivity";
    public static IabHelper helper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is set by UnityBridge when it first creates one; before that, activity
        // results are simply ignored.
        if (helper != null) helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
        UnityBridge.Restart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        UnityBridge.Stop();
    }
}
