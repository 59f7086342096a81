/*
 * Base for the three contact-call services: each subclass passes a channel, a notification id and
 * a stop receiver to the constructor and supplies getNumber(). onStartCommand first goes to the
 * foreground with a notification that carries a stop action. It then either shows a toast saying
 * why no call can be made or starts an ACTION_CALL. Distinct notification ids keep the three
 * services' notifications from replacing one another.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.R;

/**
 * Calls one number from a notification action and shows, while it runs, a notification whose
 * stop action reaches the matching Stop*Service receiver.
 */
abstract class CallService extends Service {

    private final String channelId;
    private final int notificationId;
    private final Class<?> stopReceiver;

    CallService(String channelId, int notificationId, Class<?> stopReceiver) {
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.stopReceiver = stopReceiver;
    }

    /**
     * The number to call, or null or empty when none is saved.
     */
    abstract String getNumber();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every subclass uses request code 0, but each targets a different receiver class, so the
        // Intents differ and the PendingIntents stay separate.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, stopReceiver), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_baseline_call_24_purple)
                .setContentTitle(getString(R.string.sos_call))
                .setNotificationSilent()
                .addAction(R.drawable.ic_android, getString(R.string.stop), stopPendingIntent);
        // Runs before any of the outcomes below, so even with no number or no permission the
        // notification stays until the service is stopped.
        startForeground(notificationId, builder.build());

        String number = getNumber();
        // The number is checked first, so with neither a number nor the permission the user sees
        // the missing-number toast.
        if (number == null || number.isEmpty()) {
            Toast.makeText(this, R.string.emergency_call_no_number, Toast.LENGTH_SHORT).show();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permissions for calling weren't granted.", Toast.LENGTH_LONG).show();
        } else {
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // A Service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(call);
        }
        // If the process is killed, the service is not restarted, so a call is never placed a
        // second time on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
