package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.ServiceCheckOnMe;
import app.iggy.panicbutton2FreeVersion.Service.ServiceCheckOnMeAlert;

public class CheckOnMeTest extends AppTestBase {

    /**
     * One application instance shared by every step, so preferences, granted permissions and
     * started-service queues written in one step are seen by the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reduces a recorded intent to its target class name, passing null through so an empty started
     * or stopped queue can be checked with assertNull.
     */
    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startButtonStartsThenStopsTheCheckForAReadyPremiumUser() {
        // Position 0 of the interval spinner is stored at once as the string "10" under
        // myPrefTimeNot; the looper must be idled before reading because the selection callback is
        // posted.
        ActivityCheckingOnUser activity = Robolectric.buildActivity(ActivityCheckingOnUser.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerTimeNotification)).setSelection(0);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("10", app.getSharedPreferences("myPrefAlerts", 0).getString("myPrefTimeNot", null));

        // A free user with nothing set up gets the premium dialog, and no service is started.
        activity.findViewById(R.id.btnStartCheckingOnUser).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(app.getString(R.string.become_premium), title.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // Each precondition is met in turn: premium flag, one stored contact, location on and
        // every permission the start path needs.
        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        ContentValues contact = new ContentValues();
        contact.put("Name", "Ann");
        contact.put("Number", "5550100");
        app.getContentResolver().insert(AppProvider.CONTENT_URI, contact);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE);

        // With all preconditions met, the same button starts the check service.
        activity.findViewById(R.id.btnStartCheckingOnUser).performClick();
        assertEquals(ServiceCheckOnMe.class.getName(), className(shadowOf(app).getNextStartedService()));

        // Reporting the check service as running turns the button into a stop: the next click
        // stops it and starts nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceCheckOnMe.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        activity.findViewById(R.id.btnStartCheckingOnUser).performClick();
        assertEquals(ServiceCheckOnMe.class.getName(), className(shadowOf(app).getNextStoppedService()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void intervalRaisesTheAlarmWhichImOkayStopsAndSilenceTurnsIntoTheCountdown() throws Exception {
        // The shortest interval and the longest answer time that the screen offers.
        String[] intervals = app.getResources().getStringArray(R.array.timeNotification);
        String[] answers = app.getResources().getStringArray(R.array.timeAlert);
        // The first interval entry and the last answer-time entry are parsed as whole minutes, so
        // both arrays must hold plain integers.
        int interval = Integer.parseInt(intervals[0]);
        int answer = Integer.parseInt(answers[answers.length - 1]);
        app.getSharedPreferences("myPrefAlerts", 0).edit().putString("myPrefTimeNot", intervals[0])
                .putString("myPrefTimeAlert", answers[answers.length - 1]).commit();
        // A phone plays raw/alarm; Robolectric's player needs to be told the tone can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric only records services started through the context, so each service is built
        // and driven here by hand.
        Robolectric.buildService(ServiceCheckOnMe.class).create().startCommand(0, 1);
        // The alarm must fire exactly at the interval: if interval were 10, nothing is started
        // after 597 s and the alarm service is started by 600 s.
        ShadowLooper.idleMainLooper(interval * 60 - 3, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(ServiceCheckOnMeAlert.class.getName(), className(shadowOf(app).getNextStartedService()));

        // Answered: the notification's "I'm okay" stops the alarm.
        ServiceController<ServiceCheckOnMeAlert> alarm =
                Robolectric.buildService(ServiceCheckOnMeAlert.class).create().startCommand(0, 1);
        Notification.Action okay = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(10).actions[0];
        assertEquals(app.getString(R.string.im_okay), okay.title.toString());
        okay.actionIntent.send();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(ServiceCheckOnMeAlert.class.getName(), className(shadowOf(app).getNextStoppedService()));
        // After the alarm is destroyed, a full answer time passes without the countdown screen
        // opening.
        alarm.destroy();
        ShadowLooper.idleMainLooper(answer, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Unanswered while the check goes on: each alarm it raises reaches the alarm service, and
        // when the answer time runs out the countdown screen opens and the alarm stops.
        ServiceController<ServiceCheckOnMeAlert> unanswered = Robolectric.buildService(ServiceCheckOnMeAlert.class).create();
        // Advances one second at a time for up to interval plus answer minutes and stops as soon
        // as an activity is started; peek leaves that activity queued for the assertion below.
        // Each alarm start the check service records is forwarded to the alarm controller, because
        // Robolectric would not run it itself.
        for (int s = 0; s < (interval + answer) * 60 && shadowOf(app).peekNextStartedActivity() == null; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (shadowOf(app).getNextStartedService() != null) {
                unanswered.startCommand(0, s);
            }
        }
        assertEquals(CountdownBeforeSendingAlertActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertEquals(ServiceCheckOnMeAlert.class.getName(), className(shadowOf(app).getNextStoppedService()));
    }
}
