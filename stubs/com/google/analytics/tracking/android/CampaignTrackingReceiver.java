// Stand-in for Google Analytics' campaign receiver: logs the referrer it is handed; analytics is not rebuilt.
package com.google.analytics.tracking.android;

import android.content.*;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTrackingReceiver", "referrer: " + intent.getStringExtra("referrer"));
    }
}
