/*
 * Stops ServiceCountdownBeforeAlert when this receiver's broadcast arrives by asking the context
 * to stop that service; if the service isn't running, nothing changes.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.iggy.panicbutton2FreeVersion.Service.ServiceCountdownBeforeAlert;

public class StopServiceReceiverCountdownForAlert extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_ServiceCountdownBeforeAlert = new Intent(context, ServiceCountdownBeforeAlert.class);
        context.stopService(intent_ServiceCountdownBeforeAlert);
    }
}
