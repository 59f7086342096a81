/*
 * Covers first launch and the alert message. On a first start, InstructionsActivity shows two
 * instruction pages, saves the typed message and hands on to the main screen; on a later start it
 * hands on straight away without showing a page. The message saved by the instructions or by
 * Config is what MainActivityWithNavDrawer.getMessage returns, with a trailing newline added, and
 * the default string is returned when nothing is saved.
 */
package app.iggy.panicbutton2FreeVersion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart1Fragment;
import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart2Fragment;

public class FirstOpeningTest extends AppTestBase {

    /**
     * Idles first so fragment transactions committed by a click have run, then returns the page in
     * the instructions container, or null when none was added.
     */
    private static Object page(FragmentActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.instructions_container);
    }

    /** The launcher has handed on to the main screen and closed itself. */
    private static void assertOpenedMainScreen(Activity launcher) {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivityWithNavDrawer.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void firstStartShowsInstructionsThenLaterStartsGoStraightToMainScreen() {
        // Next swaps page one for page two, where saving the message ends the instructions.
        InstructionsActivity first = Robolectric.setupActivity(InstructionsActivity.class);
        assertTrue(page(first) instanceof InstructionPart1Fragment);
        first.findViewById(R.id.btn_next).performClick();
        assertTrue(page(first) instanceof InstructionPart2Fragment);
        ((EditText) first.findViewById(R.id.message_text_field)).setText("Help, I am at the park");
        first.findViewById(R.id.btn_save_message).performClick();
        assertOpenedMainScreen(first);

        MainActivityWithNavDrawer main = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // The stored message comes back with a newline appended.
        assertEquals("Help, I am at the park\n", main.getMessage());

        // The second start finds the instructions done, so it hands on at once and never adds a
        // page.
        InstructionsActivity second = Robolectric.setupActivity(InstructionsActivity.class);
        assertOpenedMainScreen(second);
        assertNull(page(second));
    }

    @Test
    public void messageSavedOnConfigIsTheAlertMessageElseTheDefault() {
        MainActivityWithNavDrawer main = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // With no message saved yet, the default alert text is used.
        assertEquals(main.getString(R.string.textMessageToBeSent), main.getMessage());

        Config config = Robolectric.setupActivity(Config.class);
        ((EditText) config.findViewById(R.id.message_text_field)).setText("Line one: help\nLine two: near the bridge");
        config.findViewById(R.id.btn_save_message).performClick();
        assertTrue(config.isFinishing());
        // A multi-line message keeps its inner line breaks and gains one trailing newline.
        assertEquals("Line one: help\nLine two: near the bridge\n", main.getMessage());

        // Reopened, the screen shows the saved message, line breaks kept, for editing.
        Config again = Robolectric.setupActivity(Config.class);
        assertEquals("Line one: help\nLine two: near the bridge",
                ((EditText) again.findViewById(R.id.message_text_field)).getText().toString());
    }
}
