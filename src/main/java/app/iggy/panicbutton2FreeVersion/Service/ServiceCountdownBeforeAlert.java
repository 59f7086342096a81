/*
 * Counts down once a second on a main-thread Handler, starting from the count saved in the
 * countdown preferences (default 5), with the seconds left as the notification text. Each tick
 * lowers counter and reposts the notification. At zero, the tick starts ExampleService as a
 * foreground service and calls stopSelf. Each onStartCommand rebuilds the builder, reloads counter
 * and replaces the pending tick. onDestroy drops the pending tick, so a stop before zero never
 * starts ExampleService.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopServiceReceiverCountdownForAlert;
import app.iggy.panicbutton2FreeVersion.R;
import app.iggy.panicbutton2FreeVersion.SettingCountdownBeforeAlertActivity;

/**
 * Counts the saved seconds down in its notification and starts ExampleService, which sends the
 * alert, at zero. Stopping it first (its cancel action, StopServiceReceiverCountdownForAlert)
 * cancels the alert.
 */
public class ServiceCountdownBeforeAlert extends Service {

    /**
     * The tests read the countdown notification under this id.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Created with the constructing thread's looper (the main thread), where mRunnable runs.
     */
    Handler mHandler = new Handler();
    /**
     * Shared by onStartCommand and every tick, so reposts keep the title, priority and cancel
     * action, and only the text changes.
     */
    NotificationCompat.Builder builder;
    private int counter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent cancelIntent = new Intent(this, StopServiceReceiverCountdownForAlert.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent across
        // starts. FLAG_IMMUTABLE stops the receiver's intent from being changed by whoever fires
        // it.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder = new NotificationCompat.Builder(this, App.CHANNEL_ID2)
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(getString(R.string.alert_goes_out_in))
                .setNotificationSilent()
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_android, getString(R.string.cancel), cancelPendingIntent);

        // Defaults to 5 seconds when no count has been saved.
        counter = getSharedPreferences(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN, MODE_PRIVATE)
                .getInt(SettingCountdownBeforeAlertActivity.NUMBER_PICKER, 5);
        startForeground(NOTIFICATION_ID, builder.setContentText(String.valueOf(counter)).build());

        // A repeated start begins the count anew instead of running two counts.
        mHandler.removeCallbacks(mRunnable);
        // The first tick comes one second after the start; the number shown until then is the full
        // count.
        mHandler.postDelayed(mRunnable, 1000);
        return START_NOT_STICKY;
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace with the default 5: the ticks at 1–4 s show 4, 3, 2, 1, and the tick at 5 s
            // reaches 0 and starts ExampleService. A saved count of 1 or less sends after one
            // second.
            counter--;
            if (counter > 0) {
                NotificationManagerCompat.from(ServiceCountdownBeforeAlert.this)
                        .notify(NOTIFICATION_ID, builder.setContentText(String.valueOf(counter)).build());
                mHandler.postDelayed(this, 1000);
                return;
            }
            ContextCompat.startForegroundService(ServiceCountdownBeforeAlert.this,
                    new Intent(ServiceCountdownBeforeAlert.this, ExampleService.class));
            // stopSelf leads to onDestroy; no tick is pending at this point.
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        // Without this, a tick already posted would still run after a cancel and could start
        // ExampleService.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
