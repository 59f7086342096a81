/*
 * Keeps a silent foreground notification with the collapsed custom layout under id 35, then starts
 * NotificationIntentService with action "left" to fill in its page. Each start rebuilds and
 * reposts the notification. On destroy, the service cancels id 35.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.NotificationIntentService;
import app.iggy.panicbutton2FreeVersion.R;

/**
 * Keeps the medical notification (id 35) up. NotificationIntentService draws its pages; the
 * general page ("left") comes first.
 */
public class NotificationICEService extends Service {

    private static final int NOTIFICATION_ID = 35;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.CHANNEL_ID35)
                .setSmallIcon(R.drawable.alarm)
                .setSilent(true)
                .setCustomContentView(new RemoteViews(getPackageName(), R.layout.view_collapsed_notification));
        // Posting again under the same id 35 replaces the notification, so repeated starts don't
        // add a second one.
        startForeground(NOTIFICATION_ID, builder.build());

        startService(new Intent(this, NotificationIntentService.class).setAction("left"));
        // START_NOT_STICKY: if the process is killed, the service stays down until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes whatever is shown under id 35, whichever code last posted it.
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
