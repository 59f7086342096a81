/*
 * Checks that the countdown settings screen starts enabled with a picker from 5 to 30 seconds, and
 * that saving stores the switch state and the picked value in the myPrefCountdownEnabled
 * preferences. It also checks that saving confirms with a toast, closes the screen, and that a
 * newly built screen shows the saved values.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CountdownSettingTest extends AppTestBase {

    @Test
    public void saveStoresSwitchAndPickedSecondsAndReopensWithThem() {
        SettingCountdownBeforeAlertActivity activity =
                Robolectric.buildActivity(SettingCountdownBeforeAlertActivity.class).setup().get();
        CompoundButton sw = activity.findViewById(R.id.switch_countdown);
        NumberPicker picker = activity.findViewById(R.id.numberPicker2);
        // Defaults on first open: countdown on, picker range 5 to 30.
        assertTrue(sw.isChecked());
        assertEquals(5, picker.getMinValue());
        assertEquals(30, picker.getMaxValue());

        sw.performClick();
        // NumberPicker.setValue does not notify its listener, so the change is delivered by hand,
        // as a user scroll from 5 to 12 would be.
        picker.setValue(12);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 12);
        activity.findViewById(R.id.btn_save).performClick();

        // The switch was turned off, so false is stored; the default of true passed here makes a
        // missing key fail the check.
        SharedPreferences prefs = activity.getSharedPreferences("myPrefCountdownEnabled", 0);
        assertFalse(prefs.getBoolean("myPrefCountdownSwitch", true));
        assertEquals(12, prefs.getInt("NUMBER_PICKER", 0));
        assertEquals(activity.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A second screen reads the stored values back: switch off and picker at 12.
        SettingCountdownBeforeAlertActivity again =
                Robolectric.buildActivity(SettingCountdownBeforeAlertActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_countdown)).isChecked());
        assertEquals(12, ((NumberPicker) again.findViewById(R.id.numberPicker2)).getValue());
    }
}
