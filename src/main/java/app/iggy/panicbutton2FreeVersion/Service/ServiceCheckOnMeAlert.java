package app.iggy.panicbutton2FreeVersion.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.ActivityCheckingOnUser;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopServiceReceiver;
import app.iggy.panicbutton2FreeVersion.CountdownBeforeSendingAlertActivity;
import app.iggy.panicbutton2FreeVersion.R;

public class ServiceCheckOnMeAlert extends Service {

    private static final String TAG = "ServiceCheckOnMe";
    //"countdown without user input" - CODE
    Handler mHandler = new Handler();
    ActivityCheckingOnUser activityCheckingOnUser = new ActivityCheckingOnUser();
    //"nofitication with action buttons" -STUFF
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    //Vibrator and mediaPlayer
    public static Vibrator vibrator;
    private MediaPlayer miSonido;
    /**
     * Alternating off and on durations in milliseconds, starting with the off delay. One pass
     * lasts 2500 ms.
     */
    public long pattern[]= {0,100,1000,300,200,100,500,200,100};
    /**
     * Overwritten in onStartCommand with the alert minutes converted to seconds.
     */
    int counter = 15;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //"nofitication with action buttons" -STUFF
        //pass an (different) ID for each intent
        //otherwise, same ID is the same PendingIntent
        //We need a PendingIntent which is a description of the Intent
        //that gives the permission to the notification service to start an activity
        //so that the notifications(alerts) can use it to do all the needed background tasks, etc..

        Intent notificationCancelIntent = new Intent(ServiceCheckOnMeAlert.this, StopServiceReceiver.class);
        // A time-based request code with FLAG_CANCEL_CURRENT gives each alert a fresh action
        // PendingIntent.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(ServiceCheckOnMeAlert.this,(int) System.currentTimeMillis(),notificationCancelIntent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        builder = new NotificationCompat.Builder(ServiceCheckOnMeAlert.this, "exampleServiceChannel34")
                //when displayed closed it will show simple info provided here
                .setSmallIcon(R.drawable.ic_baseline_remove_red_eye_24)
                .setContentTitle(getString(R.string.Checking_on_me_active))
                .setContentText(getString(R.string.checking_screen))
                //notifications-volume = 0
                .setNotificationSilent()
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_baseline_remove_red_eye_24, getString(R.string.im_okay), cancelPendingIntent);

        //get minutes from preferences
        counter = Integer.parseInt(activityCheckingOnUser.getStringAlertFromPref(ServiceCheckOnMeAlert.this,"myPrefAlerts","myPrefTimeAlert"));

        // Minutes to one-second ticks, for example "2" gives 120.
        counter = counter * 60;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(10,builder.build());
        // Id 10 differs from the check service's id 9, so both notifications can be shown
        // together.
        startForeground(10, builder.build());


        // Stopping first keeps a repeated start command from doubling the countdown speed.
        stopRepeating();
        startRepeating();


        //raise the music stream to its maximum volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 raises the volume without showing the system volume UI, so the alarm is heard at
        // full level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);


        //check preference for Alert ring
        if(activityCheckingOnUser.getBooleanAlertFromPref(ServiceCheckOnMeAlert.this,"myPrefAlerts","myPrefToneCheckUser") == true){
            // No looping is set, so the tone plays through once. A repeated start releases the
            // earlier player first.
            if (miSonido != null) {
                miSonido.release();
            }
            miSonido = MediaPlayer.create(ServiceCheckOnMeAlert.this, R.raw.alarm);
            //play the sound on the music stream
            miSonido.setAudioStreamType(AudioManager.STREAM_MUSIC);
            miSonido.start();
        }

        if(activityCheckingOnUser.getBooleanAlertFromPref(ServiceCheckOnMeAlert.this,"myPrefAlerts","myPrefVibrationCheckUser") == true) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the pattern from the start until vibrator.cancel in
                // onDestroy.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                //deprecated in API 26
                vibrator.vibrate(pattern, 0);
            }
        }

        return START_NOT_STICKY;
    }


    //"countdown without user input"  - CODE
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            mHandler.postDelayed(this,1000);
            counter--;


            int seconds = counter;
            int hours = seconds / 3600;
            seconds = seconds - (hours*3600);
            int minutes = seconds / 60;
            seconds = seconds - (minutes*60);

            String timeLeft = hours + ": " + minutes + ": " + seconds;

            builder.setContentText(timeLeft);
            notificationManager.notify(10,builder.build());

            // Checked after the next tick is already posted. stopRepeating removes that post, and
            // stopService then triggers onDestroy, which stops sound and vibration.
            if (counter ==0) {
                Context context =  getApplicationContext();
                Intent intent = new Intent(context, CountdownBeforeSendingAlertActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                stopRepeating();

                Intent stopMusic  = new Intent(ServiceCheckOnMeAlert.this, ServiceCheckOnMeAlert.class);
                stopService(stopMusic);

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

        // A tone that has already finished is released too.
        if(miSonido != null){
            miSonido.stop();
            miSonido.release();
            miSonido = null;
        }

        if (vibrator!=null){
            // Any failure is only logged so that super.onDestroy still runs.
            try {
                Log.d(TAG, "onClick: v.cancel here");
                vibrator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
