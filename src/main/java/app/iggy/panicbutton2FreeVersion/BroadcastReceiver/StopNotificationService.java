/*
 * Ends NotificationService whenever its broadcast arrives; stopService on a service that is not
 * running just returns false, so repeated taps do nothing further.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.iggy.panicbutton2FreeVersion.Service.NotificationService;

/**
 * The panic notification's "disable" action: stops NotificationService.
 */
public class StopNotificationService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, NotificationService.class));
    }
}
