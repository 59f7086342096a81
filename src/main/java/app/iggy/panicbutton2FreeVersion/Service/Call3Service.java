/*
 * Calls the third medical contact: CallService does the work with channel CHANNEL_ID8,
 * notification id 8 and StopCall3Service, and this class reads the number saved under
 * PAPER_CONTACT_3_NUMBER.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopCall3Service;
import app.iggy.panicbutton2FreeVersion.Common.Common;

import io.paperdb.Paper;

/**
 * The medical notification's call button of contact 3.
 */
public class Call3Service extends CallService {

    public Call3Service() {
        super(App.CHANNEL_ID8, 8, StopCall3Service.class);
    }

    @Override
    String getNumber() {
        return Paper.book().read(Common.PAPER_CONTACT_3_NUMBER);
    }
}
