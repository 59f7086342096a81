/*
 * Calls the first medical contact: CallService does the work with channel CHANNEL_ID6,
 * notification id 6 and StopCall1Service, and this class reads the number saved under
 * PAPER_CONTACT_1_NUMBER.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopCall1Service;
import app.iggy.panicbutton2FreeVersion.Common.Common;

import io.paperdb.Paper;

/**
 * The medical notification's call button of contact 1.
 */
public class Call1Service extends CallService {

    public Call1Service() {
        super(App.CHANNEL_ID6, 6, StopCall1Service.class);
    }

    @Override
    String getNumber() {
        return Paper.book().read(Common.PAPER_CONTACT_1_NUMBER);
    }
}
