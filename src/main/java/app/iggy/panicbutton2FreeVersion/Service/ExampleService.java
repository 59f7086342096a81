package app.iggy.panicbutton2FreeVersion.Service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.AppProvider;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopExampleService;
import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Config;
import app.iggy.panicbutton2FreeVersion.MainActivityWithNavDrawer;
import app.iggy.panicbutton2FreeVersion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Sends the alert: one SMS to every emergency contact with the saved message and a map link to
 * the phone's location. It stays in the foreground until the user stops it (StopExampleService),
 * which also sets SERVICE_STOPPED so that no further SMS of this alert goes out.
 */
public class ExampleService extends Service {

    private static final String TAG = "ExampleService";
    private static final int NOTIFICATION_ID = 1;

    AppProvider appProvider = new AppProvider();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent stopIntent = new Intent(this, StopExampleService.class);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.CHANNEL_ID)
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(getString(R.string.alert_sent))
                .setContentText(getString(R.string.alert_sent_content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(R.drawable.ic_android, getString(R.string.stop), stopPendingIntent);
        startForeground(NOTIFICATION_ID, builder.build());

        sendAlert();
        return START_NOT_STICKY;
    }

    private void sendAlert() {
        String text = getMessage();
        Location location = getLastLocation();
        if (location != null) {
            text += getString(R.string.my_location) + " https://maps.google.com/?q="
                    + location.getLatitude() + "," + location.getLongitude();
        }

        appProvider.onCreate();
        List<String> numbers = appProvider.Search();
        SmsManager smsManager = SmsManager.getDefault();
        for (String number : numbers) {
            // The user stopped this alert: the remaining contacts are not texted.
            if (Common.getBoolFromPref(this, "myPref", MainActivityWithNavDrawer.SERVICE_STOPPED)) {
                break;
            }
            try {
                smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
            } catch (RuntimeException e) {
                Log.e(TAG, "sendAlert: SMS to a contact failed", e);
            }
        }
    }

    /**
     * The newest last known fix of any provider, or null without permission or fix.
     */
    private Location getLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Read as MainActivityWithNavDrawer.getMessage() reads it, with the same fallback text, ended by a
     * newline as every read line is, so that the location starts a line of its own.
     */
    private String getMessage() {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(Config.getMESSAGE())))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.d(TAG, "getMessage: no saved message");
        }
        return sb.length() == 0 ? getString(R.string.textMessageToBeSent) + "\n" : sb.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
