/*
 * Checks the medical information flow end to end under Robolectric. fillForm saves the form, and
 * page drives the notification's page service and inflates the expanded layout of notification 35,
 * from which the tests read texts and visibilities. The first test relies on what fillForm saves
 * carrying over into later pages and into a reopened form. The second test checks three things:
 * the start button is gated on the stored premium flag, the started service posts notification 35
 * and starts the page service with "left", and destroying the service removes the notification.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.NotificationICEService;


public class MedicalInfoTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's notification manager, read by page and by the premium test to
     * find what was posted under id 35.
     */
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Ids filled in order by fillForm; the second contact's fields are not listed, so that contact
     * stays empty in every saved form.
     */
    private static final int[] FIELDS = {R.id.edit_full_name, R.id.edit_blood_type,
            R.id.edit_contact_1_name, R.id.edit_contact_1_number, R.id.edit_contact_3_number};

    private NotificationICEInformationActivity fillForm(boolean donor, String... values) {
        NotificationICEInformationActivity form =
                Robolectric.buildActivity(NotificationICEInformationActivity.class).setup().get();
        // Value i goes to FIELDS[i], so more than five values throw
        // ArrayIndexOutOfBoundsException, and fewer, as with fillForm(false), leave the later
        // fields as the form loaded them.
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
        ((CheckBox) form.findViewById(R.id.check_donor)).setChecked(donor);
        // Saving must finish the activity; the assertion makes a rejected save fail here rather
        // than in a later page check.
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());
        return form;
    }

    /** Builds one page as the notification's button would, and returns its expanded view. */
    private View page(String action) {
        // onHandleIntent is called directly with the given action, as the notification button's
        // intent would deliver it; idling the main looper then runs work it posted before the
        // notification is read.
        NotificationIntentService pages = Robolectric.buildIntentService(NotificationIntentService.class).create().get();
        pages.onHandleIntent(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // Notification 35 must exist, or getNotification returns null and this throws; the big
        // content view is inflated into a fresh FrameLayout so findViewById works on real views.
        return notifications.getNotification(35).bigContentView.apply(app, new FrameLayout(app));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void savedInfoShowsOnTheGeneralAndContactsPages() {
        fillForm(true, "Ann Lee", "A+", "Bob", "555111", "555333");

        View general = page("left");
        assertEquals("Ann Lee", text(general, R.id.txt_full_name));
        assertEquals("A+", text(general, R.id.txt_blood_type));
        assertEquals(app.getString(R.string.yes), text(general, R.id.txt_donor));

        View contacts = page("middle");
        assertEquals("Bob", text(contacts, R.id.txt_contact_1_name));
        assertEquals("555111", text(contacts, R.id.txt_contact_1_number));
        // Contact 2 was never filled, so its row is hidden; contact 3 got a number, so its call
        // button shows.
        assertEquals(View.GONE, contacts.findViewById(R.id.txt_contact_2_name).getVisibility());
        assertEquals("555333", text(contacts, R.id.txt_contact_3_number));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.contact3_call).getVisibility());

        // The form opens with what was saved; unticking the donor box shows "no".
        NotificationICEInformationActivity again = fillForm(false);
        assertEquals("Ann Lee", ((EditText) again.findViewById(R.id.edit_full_name)).getText().toString());
        assertEquals(app.getString(R.string.no), text(page("left"), R.id.txt_donor));
    }

    @Test
    public void premiumStartButtonStartsTheMedicalNotificationAndStoppingRemovesIt() {
        NotificationICEActivity screen = Robolectric.buildActivity(NotificationICEActivity.class).setup().get();
        screen.findViewById(R.id.btn_start_not).performClick();
        // Without the premium flag the click only shows a dialog and starts no service.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());

        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        screen.findViewById(R.id.btn_start_not).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationICEService.class.getName(), start.getComponent().getClassName());

        ServiceController<NotificationICEService> service =
                Robolectric.buildService(NotificationICEService.class, start).create().startCommand(0, 1);
        assertEquals("exampleServiceChannel35", notifications.getNotification(35).getChannelId());
        Intent pages = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), pages.getComponent().getClassName());
        assertEquals("left", pages.getAction());

        // Runs the page service on the action the notification service sent, as the notification's
        // button would.
        page(pages.getAction());
        service.destroy();
        assertNull(notifications.getNotification(35));
    }
}
