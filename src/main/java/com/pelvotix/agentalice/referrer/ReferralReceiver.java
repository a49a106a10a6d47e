/*
 * Receives the Play Store install-referrer broadcast, stores a non-empty referrer string in
 * private shared preferences, and passes the same intent on to the Google Analytics campaign
 * receiver. GetReferrerString reads that stored value back through the Unity activity, returning
 * an empty string until a referrer has been saved.
 */
package com.pelvotix.agentalice.referrer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.unity3d.player.UnityPlayer;

public class ReferralReceiver extends BroadcastReceiver {
	static String referrerPrefs = "google_play_referrer_prefs";
	static String referrerKey = "referrer";
	
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		try
		{
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Querying any key forces the extras bundle to be unpacked, so a bundle that
				// cannot be read throws here and the broadcast is dropped before any other
				// processing.
				extras.containsKey(null);
			}
		}
		catch (Exception e) {
			return;
		}

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
        	String referrerString = intent.getStringExtra("referrer");
        	// Null or empty referrers are ignored, so an earlier stored value is never overwritten
        	// with nothing.
        	if (referrerString == null || referrerString.length() == 0) return;
		    SharedPreferences sharedPref = context.getSharedPreferences(referrerPrefs, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();
        	editor.putString(referrerKey, referrerString);
			editor.apply();
			Log.v("Agent Alice ReferralReceiver", "Got referrer: " + referrerString.length() + " bytes.");

			// Forwarded only after the value is saved, and only for the install-referrer action.
			new CampaignTrackingReceiver().onReceive(context, intent);
        }
	}

	/**
	 * Uses the same preference file and key that onReceive writes.
	 */
	public static String GetReferrerString() {
		SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(referrerPrefs, Context.MODE_PRIVATE);
		return sharedPref.getString(referrerKey, "");
	}
}
