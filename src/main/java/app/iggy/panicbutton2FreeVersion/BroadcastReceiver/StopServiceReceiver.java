/*
 * Stops ServiceCheckOnMeAlert when this receiver's broadcast arrives by asking the context to stop
 * that service; if it isn't running, nothing changes.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.iggy.panicbutton2FreeVersion.Service.ServiceCheckOnMeAlert;

public class StopServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_ServiceCheckOnMeAlert = new Intent(context, ServiceCheckOnMeAlert.class);
        context.stopService(intent_ServiceCheckOnMeAlert);
    }
}
