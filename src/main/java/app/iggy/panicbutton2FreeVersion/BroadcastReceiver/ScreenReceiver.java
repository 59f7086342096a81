/*
 * Counts screen on and off broadcasts as power key presses and, when the POWER_BUTTON setting is
 * on, opens the countdown screen that comes before an alert after five presses close together.
 * onReceive records the screen state and passes each change to ScreenOnOrOff, which adds to
 * powerKeyCounter and restarts a once-a-second countdown on mHandler. The runnable clears the
 * counter when the countdown runs out, so only presses with short gaps between them add up.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import app.iggy.panicbutton2FreeVersion.Common.Common;

public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";
    /**
     * Static and public, so other code can read it; it is updated on every screen change whether
     * or not the setting is on.
     */
    public static boolean wasScreenOn = true;
    Context mContext;
    private int countdown = 6;
    private int powerKeyCounter = 0;
    /**
     * Posts to the looper of the thread that created the receiver; the countdown runnable
     * reschedules itself through it.
     */
    Handler mHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        mContext = context;

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            wasScreenOn = false;
            Log.e(TAG, "wasScreenOn " + wasScreenOn + " key counter: " + powerKeyCounter);
            ScreenOnOrOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            wasScreenOn = true;
            Log.e(TAG, "wasScreenOn " + wasScreenOn + " key counter: " + powerKeyCounter);
            ScreenOnOrOff();
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d(TAG, "onReceive: user is present");
        }
    }

    // Every screen on/off change counts as a power key press; enough presses in a short window fire the alert
    private void ScreenOnOrOff() {
        // With this setting off, screen changes are not counted at all.
        boolean isUserDefinedAlertTriggerActive = Common.getBoolFromPref(mContext, "SETTINGS_PREFERENCES", "POWER_BUTTON");
        if (isUserDefinedAlertTriggerActive) {
            powerKeyCounter++;
            countdown = 4;
            // Removing the pending run before starting again keeps a single chain of the runnable;
            // two chains would lower countdown twice each second.
            stopRepeating();
            startRepeating();

            // Example: five screen changes, each less than about four seconds after the last, take
            // the counter from 1 to 5, and the fifth fires the alert and resets it to 0.
            if (powerKeyCounter > 4 && countdown > 0) {
                powerKeyCounter = 0;
                Log.d(TAG, "ScreenOnOrOff: alert fires here...");
                fireAlert();
            }
        }
    }

    public void startRepeating() {
        mRunnable.run();
    }

    public void stopRepeating() {
        mHandler.removeCallbacks(mRunnable);
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is posted before the check, so stopRepeating below can cancel it.
            // Trace: reset to 4, the immediate run gives 3, then 2, 1, 0 and -1 about four seconds
            // after the last press, which clears the counter.
            mHandler.postDelayed(this, 1000);
            countdown--;
            Log.d(TAG, "run: countdown: " + countdown);
            if (countdown < 0) {
                countdown = 4;
                stopRepeating();
                powerKeyCounter = 0;
            }
        }
    };

    private void fireAlert() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myalarmapp:alarm.");
        // Wakes the device and holds the CPU while the activity starts, with a 5000 ms cap.
        wake.acquire(2000 + 3000);

        Intent intent_alertSend = new Intent();
        intent_alertSend.setClassName("app.iggy.panicbutton2FreeVersion",
                "app.iggy.panicbutton2FreeVersion.CountdownBeforeSendingAlertActivity");
        // NEW_TASK is needed to start an activity from a receiver's context, which is not an
        // activity.
        intent_alertSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        mContext.startActivity(intent_alertSend);

        wake.release();
    }
}
