/*
 * Keeps a foreground service running while the panic button protection is on, and turns user
 * gestures into an alert. onStartCommand posts an ongoing notification with disable, SOS call and
 * send alert actions. Depending on boolean settings, it also registers a screen-state receiver,
 * takes over the volume keys through a remote-playback media session, and listens to the
 * accelerometer. Volume presses and counted shakes each feed their own counter, guarded by a
 * self-reposting one-second countdown on a Handler. Five events with no gap of about six seconds
 * open CountdownBeforeSendingAlertActivity, and onDestroy releases the session, sensor listener
 * and receiver.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.ScreenReceiver;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopNotificationService;
import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.CountdownBeforeSendingAlertActivity;
import app.iggy.panicbutton2FreeVersion.R;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    NotificationManager notification3Manager;
    NotificationCompat.Builder notification3;
    PendingIntent pendingIntentAlert;

    //"countdown without user input" - CODE
    Handler mHandler = new Handler();
    /**
     * Seconds left in the volume-key window; reset to 6 on every press and counted down by
     * mRunnable, which clears keyCounter once it drops below zero.
     */
    private int countdown = 6;


    BroadcastReceiver mReceiver;


    /**
     * Volume presses counted inside the current window; the fifth press fires the alert and zeroes
     * it.
     */
    private int keyCounter = 0;

    //Shake -- VARIABLES
    long lastUpdate;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private MediaSessionCompat mediaSession;
    /**
     * Magnitudes of the latest and the previous accelerometer vector, used to measure the jump
     * between consecutive readings.
     */
    private double accelerationCurrentValue;
    private double accelerationPreviousValue;
    Handler mHandlerShake = new Handler();
    /**
     * Shake counterparts of countdown and keyCounter, driven by mRunnableShake on mHandlerShake.
     */
    private int countdownShake = 6;
    private int limitCounterShake = 0;
    /**
     * Minimum change in magnitude, in m/s², that counts as a shake; replaced in onStartCommand by
     * the SHAKE_PREF setting.
     */
    private double limitShakes = 15.0;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    //======================================================

        //check for power button activation
        if (Common.getBoolFromPref(NotificationService.this,"SETTINGS_PREFERENCES", "POWER_BUTTON") == true ){

            Log.d(TAG, "onStartCommand: starts...");

            //register receiver that handles screen on and screen off logic
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            // A repeated start replaces the receiver: the earlier one is unregistered first.
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, filter);
        //====================================================================================

        }

        //"nofitication with action buttons" -STUFF
        //pass an (different) ID for each intent
        //otherwise, same ID is the same PendingIntent
        //We need a PendingIntent which is a description of the Intent
        //that gives the permission to the notification service to start an activity
        //so that the notifications(alerts) can use it to do all the needed background tasks, etc..
        Intent notificationCancelIntent = new Intent(NotificationService.this, StopNotificationService.class);
        // The request code comes from the clock cast to int, and FLAG_CANCEL_CURRENT replaces any
        // older match, so each start builds a fresh broadcast for the disable action.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(NotificationService.this,(int) System.currentTimeMillis(),notificationCancelIntent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Intent sosCallIntent = new Intent(NotificationService.this, SosCallService.class);
        PendingIntent sosCallPendingIntent = PendingIntent.getService(NotificationService.this, 0, sosCallIntent,PendingIntent.FLAG_IMMUTABLE);

        Intent sendAlertIntent = new Intent(NotificationService.this, CountdownBeforeSendingAlertActivity.class);
        PendingIntent sendAlertPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, sendAlertIntent,PendingIntent.FLAG_IMMUTABLE);

        Intent alertIntent = new Intent(NotificationService.this, CountdownBeforeSendingAlertActivity.class);
        // Same target, request code and flags as sendAlertPendingIntent, so Android resolves both
        // to one PendingIntent.
        pendingIntentAlert = PendingIntent.getActivity(NotificationService.this, 0, alertIntent,PendingIntent.FLAG_IMMUTABLE);


        notification3 = new NotificationCompat.Builder(NotificationService.this, "exampleServiceChannel3")
                //when displayed closed it will show simple info provided here
                .setContentTitle(getString(R.string.panic_button))
                //when top arrow is pressed, enlarged view only shows more detailed information
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.go_main_screen)))
                .setSmallIcon(R.drawable.shield_free)
                //notifications-volume = 0
                .setNotificationSilent()
                .addAction(R.drawable.ic_android, getString(R.string.Disable_not), cancelPendingIntent)
                .addAction(R.drawable.ic_android, getString(R.string.sos_call), sosCallPendingIntent)
                .addAction(R.drawable.ic_android, getString(R.string.send_alert), sendAlertPendingIntent)
                //Show notification everywhere, even on LockScreen
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        notification3Manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both calls use id 3, so they refer to one ongoing notification rather than two.
        notification3Manager.notify(3,notification3.build());
        startForeground(3, notification3.build());

        //check if volume buttons are toggled
        if(getBoolFromPref(NotificationService.this, "SETTINGS_PREFERENCES", "VOLUME_KEYS") == true) {
            isVolumeKeyOptionActivated();
        }

        //check if Shake detection is toggled
        if(getBoolFromPref(NotificationService.this, "SETTINGS_PREFERENCES", "MOTION_SENSOR") == true) {
            //init motion sensor
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(sensorEventListener, mAccelerometer , SensorManager.SENSOR_DELAY_GAME);
            // An absent key yields 12, giving a threshold of 12.0.
            limitShakes = getIntFromPref(NotificationService.this, "SHAKE_PREF", "SHAKE_PREF_INT");
        }

        // The system will not recreate the service after killing it; it runs again only on a new
        // start.
        return START_NOT_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

//SHAKE
        disableMediaSession();
        // The sensor manager is set only when shake detection was enabled, hence the null check.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
//===================================

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }


    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            //calculate
            accelerationCurrentValue = Math.sqrt(x*x + y*y + z*z);
            // Comparing consecutive magnitudes means steady gravity alone never counts; at rest
            // about 9.8, a jerk reading 25 gives a change of 15.2, which passes the default
            // threshold of 12.
            double changeInAcceleration = Math.abs(accelerationCurrentValue - accelerationPreviousValue);
            accelerationPreviousValue = accelerationCurrentValue;
            long currentTimeMillis = System.currentTimeMillis();
            Log.d(TAG, "onSensorChanged: current time: " + currentTimeMillis);

            if(changeInAcceleration>=limitShakes){
                // Readings within 200 ms of the last counted shake are ignored, so one jerk yields
                // at most one count; lastUpdate starts at 0, so the first qualifying reading
                // always passes.
                if(currentTimeMillis - lastUpdate > 200) {
                    lastUpdate = currentTimeMillis;
                    Log.d(TAG, "onSensorChanged: entered");
                    Log.d(TAG, "onSensorChanged: limitShakes: " + limitShakes);

                    limitCounterShakeFun();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Same scheme as keyUpOrDownWasPressed, but with the shake counter and the separate shake
     * Handler, so the two gestures never reset each other's windows.
     */
    private void limitCounterShakeFun() {
        limitCounterShake++;
        countdownShake =6;
        stopRepeatingShake();
        startRepeatingShake();

        // Fires on the fifth counted shake when each came within the shake window of the previous
        // one; startRepeatingShake has just run once, leaving countdownShake at 5.
        if(limitCounterShake<=4){ }
        else{ if(countdownShake>0){
                limitCounterShake=0;
                Log.d(TAG, "service supposed to be activated in here...");
                fireAlert();
            }
        }
    }


    private void isVolumeKeyOptionActivated() {

            // An active session in the playing state with remote playback makes volume key presses
            // reach onAdjustVolume instead of changing a stream volume. A repeated start releases
            // the earlier session first.
            disableMediaSession();
            mediaSession = new MediaSessionCompat(this,"PlayerService");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING,0,0).build());
            int maxVol = 100;
            int currVol = 50;

            // Relative control: presses arrive as direction -1 or +1, and maxVol and currVol only
            // fill the constructor.
            VolumeProviderCompat myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVol , currVol) {
                @Override
                public void onAdjustVolume(int direction) {
                    /* handle direction here */

                    if (direction == -1){

                        // Both directions count the same, so any mix of up and down presses works.
                        keyUpOrDownWasPressed();

                    }else if (direction == 1){

                        keyUpOrDownWasPressed();

                    }

                    Log.d(TAG, "onAdjustVolume: volume key was pressed" + direction);
                }
            };
            mediaSession.setPlaybackToRemote(myVolumeProvider);
            mediaSession.setActive(true);
    }

    /**
     * Each press restarts the window: countdown goes back to 6, any pending tick is removed, and
     * the runnable runs at once, posting the next tick and leaving countdown at 5. Five presses,
     * each within about six seconds of the previous one, bring keyCounter to 5, pass the check and
     * open the countdown activity.
     */
    private void keyUpOrDownWasPressed() {
        keyCounter ++;
        countdown =6;
        stopRepeating();
        startRepeating();

        if(keyCounter<=4){ }
        else{
            if(countdown>0){
                keyCounter=0;
                Log.d(TAG, "onAdjustVolume: service supposed to be activated in here...");
                fireAlert();
            }
        }

    }

    private void fireAlert() {
        Context context =  getApplicationContext();
        Intent intent = new Intent(context, CountdownBeforeSendingAlertActivity.class);
        // NEW_TASK is needed to start an activity from a service context rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }


    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // Reposting comes before stopRepeating below, so the removal there cancels this very
            // post; with the order reversed, the ticks would continue after the window closed.
            mHandler.postDelayed(this,1000);
            countdown--;
            Log.d(TAG, "run: countdown: " + countdown);

            // From 5 after a press, six more ticks reach -1, so the window closes roughly six
            // seconds after the last press.
            if (countdown < 0) {
                countdown =6;
                stopRepeating();
                keyCounter = 0;

            }
        }
    };

    public void startRepeating() {
        // Runs on the calling thread straight away instead of posting, so the first decrement
        // happens immediately.
        mRunnable.run();
    }

    public void stopRepeating() {
        mHandler.removeCallbacks(mRunnable);
    }



    /**
     * Same countdown as mRunnable, kept separate so the shake and volume windows run
     * independently.
     */
    private final Runnable mRunnableShake = new Runnable() {
        @Override
        public void run() {

            mHandlerShake.postDelayed(this,1000);
            countdownShake--;
            Log.d(TAG, "run: countdown shake:" + countdownShake );

            if (countdownShake < 0) {
                countdownShake = 6;
                stopRepeatingShake();
                limitCounterShake = 0;

            }
        }
    };

    public void startRepeatingShake() {
        mRunnableShake.run();
    }

    public void stopRepeatingShake() {
        mHandlerShake.removeCallbacks(mRunnableShake);
    }

    /**
     * Swaps in a no-op volume provider and deactivates the session so that key presses stop
     * reaching the old callback, then releases it.
     */
    private void disableMediaSession(){
        if (mediaSession != null){
            int maxVol = 100;
            int currVol = 50;

            VolumeProviderCompat myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVol , currVol) {
                @Override
                public void onAdjustVolume(int direction) {
                }
            };
            mediaSession.setPlaybackToRemote(myVolumeProvider);
            mediaSession.setActive(false);
            mediaSession.release();
        }
    }

        public Boolean getBoolFromPref(Context context, String namePref, String namePrefBool) {
        SharedPreferences preferences = context.getSharedPreferences(namePref, Context.MODE_PRIVATE);
        // Absent keys read as false, so a feature stays off until its setting is saved.
        return (preferences.getBoolean(namePrefBool, false));
    }

    public int getIntFromPref(Context context, String prefName, String namePrefInt) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Absent keys read as 12, the default shake threshold.
        return (preferences.getInt(namePrefInt, 12));
    }

}
