/*
 * Robolectric tests of the alert path. The main screen's alert button checks location, then
 * permissions, before opening the countdown. The countdown service then starts ExampleService,
 * which texts each contact the saved message and the last known location. Other tests cover
 * cancelling during the countdown and switching the countdown off. Each test starts with two
 * contacts, the message "Help me", location and SMS permissions, and a GPS fix at 48.5, 9.25.
 * Robolectric records started services instead of running them, so run() takes the next started
 * intent, checks its class and builds that service by hand.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.ExampleService;
import app.iggy.panicbutton2FreeVersion.Service.ServiceCountdownBeforeAlert;

public class AlertTest extends AppTestBase {

    /**
     * Keeps every SMS (ShadowSmsManager keeps the last); the host cannot split texts. Named in
     * robolectric.properties: SmsManager's one instance is made once for all tests.
     */
    @Implements(SmsManager.class)
    public static class AllSms extends ShadowSmsManager {
        /**
         * Entries have the form "number|text". The list is static, so it is cleared before each
         * test.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Keeping the text as one part makes each recorded entry hold the whole message.
            return new ArrayList<>(List.of(text));
        }

        @Implementation
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                                                ArrayList<PendingIntent> s, ArrayList<PendingIntent> d) {
            sent.add(to + "|" + String.join("", parts));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoContactsMessageAndLocation() throws Exception {
        AllSms.sent.clear();
        // Both contacts get SortOrder 0.
        for (String number : new String[]{"5551", "5552"}) {
            ContentValues v = new ContentValues();
            v.put("Name", "C" + number);
            v.put("Number", number);
            v.put("SortOrder", 0);
            app.getContentResolver().insert(AppProvider.CONTENT_URI, v);
        }
        try (FileOutputStream out = app.openFileOutput(Config.getMESSAGE(), Context.MODE_PRIVATE)) {
            out.write("Help me".getBytes());
        }
        // READ_CONTACTS and CALL_PHONE are not granted here; the first test depends on that for
        // its permission step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(9.25);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Needs a started service in the queue: getNextStartedService removes the intent, and a null
     * intent fails at getComponent. The service is started with flags 0 and startId 1.
     */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void assertAlertSentToBoth() {
        // List equality checks both order and count: a duplicate, a missing or a third SMS fails
        // the test.
        String text = "Help me\n" + app.getString(R.string.my_location) + " https://maps.google.com/?q=48.5,9.25";
        assertEquals(List.of("5551|" + text, "5552|" + text), AllSms.sent);
    }

    @Test
    public void alertButtonAsksForLocationThenPermissionsThenOpensTheCountdown() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        MainActivityWithNavDrawer main = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // Drops activities started during setup, so the later checks see only those started by the
        // clicks.
        shadowOf(main).clearNextStartedActivities();
        View fab = main.findViewById(R.id.fab_alert);

        fab.performClick();
        // Runs the posted main-thread work that shows the toast and the dialog.
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.LocationDisabled), ShadowToast.getTextOfLatestToast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The second click gets past the location check but still lacks READ_CONTACTS and
        // CALL_PHONE.
        shadowOf(lm).setLocationEnabled(true);
        fab.performClick();
        assertEquals(app.getString(R.string.app_needs_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        fab.performClick();
        assertEquals(CountdownBeforeSendingAlertActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countdownReachesZeroThenBothContactsGetMessageAndLocation() throws Exception {
        // An earlier alert that the user stopped must not hold this one back.
        Common.setBoolInPref(app, "myPref", MainActivityWithNavDrawer.SERVICE_STOPPED, true);
        // Opening the countdown screen must start ServiceCountdownBeforeAlert; run() checks that.
        Activity screen = Robolectric.setupActivity(CountdownBeforeSendingAlertActivity.class);
        ServiceController<?> countdown = run(ServiceCountdownBeforeAlert.class);
        // With the default count of 5, four seconds leave "1" on the notification, and nothing has
        // been started yet.
        for (int second = 1; second <= 4; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("1", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).peekNextStartedService());
        // At the fifth second, the counter reaches 0: ExampleService is started, the countdown
        // stops itself, and the screen is expected to be finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(countdown.get()).isStoppedBySelf());
        assertTrue(screen.isFinishing());

        ExampleService alert = run(ExampleService.class).get();
        assertAlertSentToBoth();
        // Its notification's stop action stops it and holds back any further SMS.
        shadowOf(alert).getLastForegroundNotification().actions[0].actionIntent.send();
        // Runs whatever the action's intent triggers before checking the stop.
        shadowOf(getMainLooper()).idle();
        assertEquals(ExampleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AllSms.sent.clear();
        // A fresh ExampleService instance, started with startId 2, sends nothing, so the stop
        // outlasts the instance that was stopped.
        Robolectric.buildService(ExampleService.class).create().startCommand(0, 2);
        assertTrue(AllSms.sent.isEmpty());
    }

    @Test
    public void cancelDuringCountdownSendsNothing() {
        Activity screen = Robolectric.setupActivity(CountdownBeforeSendingAlertActivity.class);
        ServiceController<?> countdown = run(ServiceCountdownBeforeAlert.class);
        // The cancel comes two seconds into the default five-second count.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        screen.findViewById(R.id.btn_cancel_alert).performClick();
        assertEquals(ServiceCountdownBeforeAlert.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        countdown.destroy(); // what the system does on that stopService
        assertTrue(screen.isFinishing());

        // Ten more seconds is well past the count. Nothing may start, which holds only because the
        // countdown's onDestroy removes the pending tick.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(AllSms.sent.isEmpty());
    }

    @Test
    public void countdownSwitchedOffSendsAtOnce() {
        // With the countdown switch off, the screen finishes at once with the "alert sent" toast,
        // and ExampleService is the only service started.
        app.getSharedPreferences(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN, Context.MODE_PRIVATE)
                .edit().putBoolean(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN_SWITCH, false).commit();
        Activity screen = Robolectric.setupActivity(CountdownBeforeSendingAlertActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.alert_sent), ShadowToast.getTextOfLatestToast());

        run(ExampleService.class);
        assertAlertSentToBoth();
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
