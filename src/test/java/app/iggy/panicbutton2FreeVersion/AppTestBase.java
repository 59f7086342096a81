package app.iggy.panicbutton2FreeVersion;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart1Fragment;
import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart2Fragment;
import io.paperdb.Paper;

/**
 * Robolectric makes a new App for every test, but the app's static singletons outlive it: they
 * are cleared (and Paper's book emptied) after each test so that the next one starts as a fresh
 * install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void clearSingletons() throws Exception {
        AppDatabase.getInstance(null).close();
        clear(AppDatabase.class);
        clear(InstructionPart1Fragment.class);
        clear(InstructionPart2Fragment.class);
        // Paper's book keeps the first test's folder: it is emptied instead.
        Paper.book().destroy();
    }

    private static void clear(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
