/*
 * Shows and hides a small, borderless, non-dimming spinner dialog over the Unity activity. Both
 * calls post their work to the UI thread, so they may be called from Unity's own thread. The
 * single static dialog is the shared state between them: Show builds one only when none exists,
 * and Hide dismisses it and clears the field so the next Show builds a fresh one.
 */
package com.pelvotix.agentalice.progressspinner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class ProgressSpinner {
    /**
     * Non-null exactly while a spinner is on screen; it is read and written only inside the
     * UI-thread runnables, so show and hide requests are applied in the order they were posted.
     */
    static Dialog dialog;

    //Small progress spinner
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void ShowProgressSpinner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Calling Show again while a spinner is visible does nothing, so repeated calls
                // never stack dialogs.
                if (dialog == null) {
                    final Activity currentActivity = UnityPlayer.currentActivity;
                    dialog = new Dialog(currentActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    RelativeLayout progressBarHoldingLayout = new RelativeLayout(currentActivity);
                    ProgressBar progressBar = new ProgressBar(currentActivity, null, android.R.attr.progressBarStyleSmall);
                    progressBarHoldingLayout.addView(progressBar);

                    dialog.setContentView(progressBarHoldingLayout);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // A non-focusable window leaves input focus with the game's activity, and
                    // clearing the dim flag keeps the game fully visible behind the transparent
                    // background.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // Immersive flags exist only from KitKat on; the dialog has its own decor
                    // view, so without them showing it could bring back the status and navigation
                    // bars.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
                    }

                    dialog.show();
                }
            }
        });
    }
    
    public static void HideProgressSpinner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    // Clearing the reference lets a later Show create a new dialog; a Hide with no
                    // spinner showing is a no-op.
                    dialog = null;
                }
            }
        });
    }
}
