/*
 * Tests the three hardware triggers of NotificationService: volume keys, the power key (seen as
 * screen on/off broadcasts) and shaking. Five events close together open the countdown screen;
 * events split by a pause don't add up. startService turns one trigger on in SETTINGS_PREFERENCES,
 * adds an accelerometer and starts the service. repeat fires events one second apart and reports
 * whether the countdown activity was started. pause lets seven seconds pass. Each trigger test
 * does four events, a pause, four more (nothing opens), then one more, which opens the countdown.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.NotificationService;

public class AlertTriggersTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);

    private NotificationService startService(String trigger) {
        Common.setBoolInPref(app, "SETTINGS_PREFERENCES", trigger, true);
        // The accelerometer is added before the service starts, so the default sensor exists when
        // the service looks for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
    }

    /** Runs the action n times, one second apart, and says whether the countdown screen opened. */
    private boolean repeat(int n, Runnable action) {
        // Events one second apart: five events span four seconds of looper time.
        for (int i = 0; i < n; i++) {
            action.run();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // getNextStartedActivity removes the activity it returns, so the next repeat sees only
        // activities started after this one.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return false;
        assertEquals(CountdownBeforeSendingAlertActivity.class.getName(), started.getComponent().getClassName());
        return true;
    }

    /** The window lapses: the presses so far no longer count. */
    private void pause() {
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
    }

    @Test
    public void fiveVolumeKeyPressesInTheWindowOpenTheCountdown() {
        NotificationService service = startService("VOLUME_KEYS");
        // Reads the private field "mediaSession" by reflection.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // No system routes volume keys here: press them on the provider the session handed over.
        VolumeProvider keys = ReflectionHelpers.getField((MediaSession) session.getMediaSession(), "mVolumeProvider");
        // Four presses up open nothing. After the pause, four presses down plus one up make five
        // in a row, so both directions count as presses.
        assertFalse(repeat(4, () -> keys.onAdjustVolume(1)));
        pause();
        assertFalse(repeat(4, () -> keys.onAdjustVolume(-1)));
        assertTrue(repeat(1, () -> keys.onAdjustVolume(1)));
    }

    @Test
    public void aRepeatedStartLeavesOnlyTheNewVolumeKeySessionActive() {
        Common.setBoolInPref(app, "SETTINGS_PREFERENCES", "VOLUME_KEYS", true);
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        MediaSessionCompat first = ReflectionHelpers.getField(service.get(), "mediaSession");
        service.startCommand(0, 2);
        MediaSessionCompat second = ReflectionHelpers.getField(service.get(), "mediaSession");
        assertFalse(first.isActive());
        assertTrue(second.isActive());
    }

    @Test
    public void fivePowerKeyPressesInTheWindowOpenTheCountdown() {
        startService("POWER_BUTTON");
        // on starts true, so the first press sends SCREEN_OFF, the next SCREEN_ON, and so on; each
        // broadcast counts as one press.
        boolean[] on = {true};
        Runnable press = () -> {
            on[0] = !on[0];
            app.sendBroadcast(new Intent(on[0] ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        };
        assertFalse(repeat(4, press));
        pause();
        assertFalse(repeat(4, press));
        assertTrue(repeat(1, press));
    }

    @Test
    public void savedShakeThresholdDecidesWhichShakesCount() {
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        ((SeekBar) shake.findViewById(R.id.seekBar)).setProgress(20);
        shake.findViewById(R.id.btn_save).performClick();
        assertEquals(20, app.getSharedPreferences("SHAKE_PREF", 0).getInt("SHAKE_PREF_INT", 0));
        assertTrue(shake.isFinishing());

        startService("MOTION_SENSOR");
        // Above the default 12, below the saved 20: five of them open nothing.
        assertFalse(repeat(5, () -> shake(15)));
        pause();
        // 25 is above the saved 20, so these shakes count, and the fifth one opens the countdown.
        assertFalse(repeat(4, () -> shake(25)));
        assertTrue(repeat(1, () -> shake(25)));
    }

    /** One jolt of the given size and straight back (the way back comes too soon to count again). */
    private void shake(float size) {
        // The service tells shakes apart by the wall clock (200 ms), not by the looper's.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only z changes: one event at the given size, then one at 0, with x and y at 0.
        for (float z : new float[]{size, 0}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(new float[]{0, 0, z})
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).build());
        }
    }
}
