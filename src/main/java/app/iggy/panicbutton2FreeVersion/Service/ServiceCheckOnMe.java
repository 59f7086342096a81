package app.iggy.panicbutton2FreeVersion.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.ActivityCheckingOnUser;
import app.iggy.panicbutton2FreeVersion.R;

/**
 * Foreground service that counts down the configured check interval, shows the time left each
 * second, and at zero starts ServiceCheckOnMeAlert and begins the next interval.
 */
public class ServiceCheckOnMe extends Service {

    private static final String TAG = "ServiceCheckOnMe";
    //"countdown without user input" - CODE
    Handler mHandler = new Handler();
    ActivityCheckingOnUser activityCheckingOnUser = new ActivityCheckingOnUser();
    //"nofitication with action buttons" -STUFF
    NotificationCompat.Builder builder2;
    NotificationManager notificationManager2;
    int counter = 0;
    int intervalMinutes;
    int intervalSeconds;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        //"nofitication with action buttons" -STUFF
        //pass an (different) ID for each intent
        //otherwise, same ID is the same PendingIntent
        //We need a PendingIntent which is a description of the Intent
        //that gives the permission to the notification service to start an activity
        //so that the notifications(alerts) can use it to do all the needed background tasks, etc..


        Intent intent2 = new Intent(ServiceCheckOnMe.this, ActivityCheckingOnUser.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ActivityCheckingOnUser instead of stacking
        // a new one. NEW_TASK is needed when starting from a notification.
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentAlert = PendingIntent.getActivity(ServiceCheckOnMe.this, 0, intent2,PendingIntent.FLAG_IMMUTABLE);


        //notification2 - No action buttons (will be displayed on collapsed view)
        builder2 = new NotificationCompat.Builder(ServiceCheckOnMe.this, "exampleServiceChannel33")
                //when displayed closed it will show simple info provided here
                .setSmallIcon(R.drawable.ic_baseline_remove_red_eye_24)
                .setContentTitle(getString(R.string.not_check_on_me_title))
                .setContentText(getString(R.string.checking_screen))
                //notifications-volume = 0
                .setNotificationSilent()
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntentAlert);

        notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager2.notify(9,builder2.build());
        startForeground(9, builder2.build());

        // The interval is stored as a string of minutes. Integer.parseInt throws
        // NumberFormatException if it isn't a whole number.
        intervalMinutes = Integer.parseInt(activityCheckingOnUser.getStringAlertFromPref(ServiceCheckOnMe.this,"myPrefAlerts","myPrefTimeNot"));
        // Minutes to one-second ticks, for example "30" gives 1800.
        intervalSeconds = intervalMinutes *60;
        counter = intervalSeconds;

        // Stopping first keeps a repeated start command from running two tick chains at once.
        stopRepeating();
        startRepeating();

        return START_NOT_STICKY;
    }


    //"countdown without user input"  - CODE
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            mHandler.postDelayed(this,1000);
            counter--;

            // counter holds seconds. Example: 3725 splits into "1: 2: 5".
            int seconds = counter;
            int hours = seconds / 3600;
            seconds = seconds - (hours*3600);
            int minutes = seconds / 60;
            seconds = seconds - (minutes*60);

            String timeLeft = hours + ": " + minutes + ": " + seconds + " " + getString(R.string.time_left);


            builder2.setContentText(timeLeft);
            notificationManager2.notify(9,builder2.build());

            if (counter ==0) {

                // Reloaded so a changed preference takes effect on the next interval.
                intervalMinutes = Integer.parseInt(activityCheckingOnUser.getStringAlertFromPref(ServiceCheckOnMe.this,"myPrefAlerts","myPrefTimeNot"));
                intervalSeconds = intervalMinutes *60;
                counter = intervalSeconds;
                // From Android O, a background app must use startForegroundService.
                // ServiceCheckOnMeAlert then calls startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceCheckOnMe.this.startForegroundService(new Intent(ServiceCheckOnMe.this, ServiceCheckOnMeAlert.class));
                } else {
                    ServiceCheckOnMe.this.startService(new Intent(ServiceCheckOnMe.this, ServiceCheckOnMeAlert.class));
                }

            }
        }
    };

    public void startRepeating() {
        mRunnable.run();
    }

    public void stopRepeating() {
        mHandler.removeCallbacks(mRunnable);
    }


    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy: starts");
        stopRepeating();

        super.onDestroy();
    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
