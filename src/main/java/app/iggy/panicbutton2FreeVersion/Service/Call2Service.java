/*
 * Calls the second medical contact: CallService does the work with channel CHANNEL_ID7,
 * notification id 7 and StopCall2Service, and this class reads the number saved under
 * PAPER_CONTACT_2_NUMBER.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopCall2Service;
import app.iggy.panicbutton2FreeVersion.Common.Common;

import io.paperdb.Paper;

/**
 * The medical notification's call button of contact 2.
 */
public class Call2Service extends CallService {

    public Call2Service() {
        super(App.CHANNEL_ID7, 7, StopCall2Service.class);
    }

    @Override
    String getNumber() {
        return Paper.book().read(Common.PAPER_CONTACT_2_NUMBER);
    }
}
