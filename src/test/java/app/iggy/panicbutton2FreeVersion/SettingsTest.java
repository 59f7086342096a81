/*
 * Drives the settings screen of the main activity under Robolectric. openSettings opens the
 * fragment through the drawer menu, and bubbleStored reads the floating bubble flag from the
 * fragment's preferences file. One test checks that a free user sees the premium rows in grey and
 * gets the become-premium dialog from each premium switch, which stays off. The other walks the
 * bubble switch through its checks in order: overlay permission, runtime permissions, then
 * location. Each failing check leaves the switch off, and the test then covers starting and
 * stopping FloatingWidgetService.
 */
package app.iggy.panicbutton2FreeVersion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.iggy.panicbutton2FreeVersion.Fragment.SettingsFragment;
import app.iggy.panicbutton2FreeVersion.Service.FloatingWidgetService;

public class SettingsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsFragment openSettings(MainActivityWithNavDrawer activity) {
        // Idling the main looper commits the fragment transaction the menu click starts; without
        // it the lookup by tag would return null.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    private boolean bubbleStored() {
        // Mode 0 is private; a missing key reads as false, so a run that never stored the flag
        // counts as off.
        return app.getSharedPreferences(SettingsFragment.SETTINGS_PREFERENCES, 0)
                .getBoolean(SettingsFragment.FLOATING_BUBBLE_BTN, false);
    }

    @Test
    public void freeUserGetsPremiumDialogAndGreyRows() {
        SettingsFragment settings = openSettings(Robolectric.setupActivity(MainActivityWithNavDrawer.class));
        int grey = app.getColor(R.color.color4);
        for (int id : new int[]{R.id.txt_motion_sensor_title, R.id.txt_volume_keys_title,
                R.id.txt_power_key_title, R.id.txt_shaking_sensibility_title}) {
            // Compares resolved colour ints, so each row title must use exactly color4.
            assertEquals(grey, ((TextView) settings.getView().findViewById(id)).getCurrentTextColor());
        }
        for (int id : new int[]{R.id.settings_switch_motion_sensor, R.id.settings_switch_volume_keys,
                R.id.settings_switch_power_key}) {
            CompoundButton premiumSwitch = settings.getView().findViewById(id);
            premiumSwitch.performClick();
            // Idling after each click makes this switch's dialog the latest one when it is read.
            shadowOf(getMainLooper()).idle();
            // The title is looked up by appcompat's alertTitle id, where an appcompat AlertDialog
            // puts its title.
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(app.getString(R.string.become_premium), title.getText().toString());
            assertFalse(premiumSwitch.isChecked());
        }
    }

    @Test
    public void bubblePassesOverlayThenPermissionsThenLocationBeforeStarting() {
        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        SettingsFragment settings = openSettings(activity);
        CompoundButton bubble = settings.getView().findViewById(R.id.settings_switch_floating_bubble);
        // Drops services started while the activity was set up, so later getNextStartedService
        // calls see only what the bubble switch starts.
        shadowOf(app).clearStartedServices();

        // Gate 1: no overlay permission -> its system screen.
        bubble.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.floating_bubble_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(bubble.isChecked());

        // Gate 2: runtime permissions missing -> requested.
        ShadowSettings.setCanDrawOverlays(true);
        bubble.performClick();
        assertEquals(app.getString(R.string.app_needs_permissions), ShadowToast.getTextOfLatestToast());
        assertFalse(bubble.isChecked());

        // Gate 3: location off -> the location dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        bubble.performClick();
        shadowOf(getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.diag_message), message.getText().toString());
        assertFalse(bubble.isChecked());
        assertFalse(bubbleStored());
        // None of the three failed clicks stored the flag or started the service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // With every gate passed, one click starts the service, checks the switch and stores true.
        bubble.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), started.getComponent().getClassName());
        assertTrue(bubble.isChecked());
        assertTrue(bubbleStored());

        // Switching it off takes the bubble away.
        bubble.performClick();
        assertEquals(FloatingWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(bubbleStored());
    }
}
