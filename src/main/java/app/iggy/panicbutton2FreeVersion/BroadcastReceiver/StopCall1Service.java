/*
 * Stops Call1Service when this receiver's broadcast arrives by asking the context to stop it; if
 * the service isn't running, nothing changes.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.iggy.panicbutton2FreeVersion.Service.Call1Service;

public class StopCall1Service extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_call1Service = new Intent(context, Call1Service.class);
        context.stopService(intent_call1Service);
    }
}
