/*
 * Posts a task to the Unity activity's UI thread that, on API level 15 and below, forces the
 * AsyncTask class to load there; a failure to load it is only logged.
 */
package com.pelvotix.agentalice.fixoldandroid;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class FixOldAndroid {
    @SuppressLint("NewApi")
    public static void Fix() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Load the AsyncTask class on the UI thread on old Android versions
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    try {
                        // Loading the class here runs its static initialization on the main
                        // thread, which is where older AsyncTask versions create their internal
                        // handler.
                        Class.forName("android.os.AsyncTask");
                    } catch (Throwable e) {
                        Log.d("FIX OldAndroid", "Could not fix class " + e);
                    }
                }
            }
        });
    }
}
