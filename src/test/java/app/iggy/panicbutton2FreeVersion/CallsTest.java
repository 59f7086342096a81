/*
 * Tests the emergency call. The main screen's call button is premium-only, asks for a number when
 * none is saved, and dials the number saved on SetCallKotlin. The panic notification's SOS action
 * dials the saved number only when CALL_PHONE is granted, and its disable action stops
 * NotificationService. A call is checked as an ACTION_CALL intent whose data is "tel:" plus the
 * number.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.iggy.panicbutton2FreeVersion.BroadcastReceiver.StopNotificationService;
import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.NotificationService;
import app.iggy.panicbutton2FreeVersion.Service.SosCallService;

public class CallsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private String savedNumber() {
        // The null default tells "nothing saved" apart from a saved empty string.
        return app.getSharedPreferences("number", 0).getString("number", null);
    }

    /**
     * The latest dialog must be showing; its title is read from the alertTitle view.
     */
    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private void assertCalls(Intent call, String number) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    @Test
    public void callButtonAsksForANumberThenCallsTheOneSavedAndStaysPremiumOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivityWithNavDrawer main = Robolectric.buildActivity(MainActivityWithNavDrawer.class).setup().get();
        // Removes the activity started during setup, so later nulls mean nothing was started by
        // the clicks.
        shadowOf(main).getNextStartedActivity();

        // Free user: the upgrade dialog, no call.
        main.findViewById(R.id.btn_emergency_call).performClick();
        assertEquals(main.getString(R.string.become_premium), dialogTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Sets the premium flag in "myPref"; the same button then needs a saved number.
        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        main.findViewById(R.id.btn_emergency_call).performClick();
        assertEquals(main.getString(R.string.emergency_call_no_number), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.add_sos_number_title), dialogTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The number is set on SetCallKotlin; an empty entry is refused.
        SetCallKotlin setCall = Robolectric.buildActivity(SetCallKotlin.class).setup().get();
        EditText edit = setCall.findViewById(R.id.edit_sos_number);
        // A whitespace-only entry is refused: nothing is stored, and the screen stays open.
        edit.setText("  ");
        setCall.findViewById(R.id.btn_save).performClick();
        assertEquals(setCall.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast());
        assertNull(savedNumber());
        assertFalse(setCall.isFinishing());
        edit.setText("112");
        setCall.findViewById(R.id.btn_save).performClick();
        assertEquals("112", savedNumber());
        assertTrue(setCall.isFinishing());

        // With "112" saved, the button now starts the call.
        main.findViewById(R.id.btn_emergency_call).performClick();
        assertCalls(shadowOf(main).getNextStartedActivity(), "112");
    }

    @Test
    public void panicNotificationActionsCallTheSavedNumberAndStopTheNotification() {
        app.getSharedPreferences("number", 0).edit().putString("number", "555123").commit();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Notification id 3 is the panic notification: action 0 is the disable action and action 1
        // is the SOS action.
        Notification panic = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent disable = shadowOf(panic.actions[0].actionIntent).getSavedIntent();
        Intent sos = shadowOf(panic.actions[1].actionIntent).getSavedIntent();
        assertEquals(SosCallService.class.getName(), sos.getComponent().getClassName());

        // Without CALL_PHONE nothing is dialled.
        Robolectric.buildService(SosCallService.class, sos).create().startCommand(0, 1);
        // No activity was started, so no call was placed.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // A new service instance, started with startId 2, now that the permission is granted.
        Robolectric.buildService(SosCallService.class, sos).create().startCommand(0, 2);
        assertCalls(shadowOf(app).getNextStartedActivity(), "555123");

        assertEquals(StopNotificationService.class.getName(), disable.getComponent().getClassName());
        // The receiver is called directly rather than through a broadcast; it must stop
        // NotificationService.
        new StopNotificationService().onReceive(app, disable);
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
