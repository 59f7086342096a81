package app.iggy.panicbutton2FreeVersion;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart1Fragment;
import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart2Fragment;

/**
 * Robolectric makes a new App for every test, but the app's static singletons outlive it: they
 * are cleared after each test so that the next one starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void clearSingletons() throws Exception {
        AppDatabase.getInstance(null).close();
        clear(AppDatabase.class);
        clear(InstructionPart1Fragment.class);
        clear(InstructionPart2Fragment.class);
    }

    private static void clear(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
