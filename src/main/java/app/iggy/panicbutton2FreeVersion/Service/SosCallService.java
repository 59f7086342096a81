package app.iggy.panicbutton2FreeVersion.Service;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopSosCallService;

/**
 * The panic notification's SOS call: calls the number saved on SetCallKotlin.
 */
public class SosCallService extends CallService {

    public SosCallService() {
        super(App.CHANNEL_ID5, 5, StopSosCallService.class);
    }

    @Override
    String getNumber() {
        return getSharedPreferences("number", MODE_PRIVATE).getString("number", "");
    }
}
