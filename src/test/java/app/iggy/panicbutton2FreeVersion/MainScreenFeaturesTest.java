/*
 * Exercises the navigation drawer and the other features of the main screen. The tests check that
 * each drawer item opens its screen, that the emergency call item is locked behind premium, and
 * that feedback, share and back behave as described. They also check the in-app review that is
 * asked for on the eighth day, that location updates are registered only while the screen is
 * resumed, and that the tour is shown once. Since Robolectric draws no frames and runs background
 * work on real threads, frames, awaitLastLocation and the polling loops move time and the main
 * looper forward by hand.
 */
package app.iggy.panicbutton2FreeVersion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.iggy.panicbutton2FreeVersion.Common.Common;

public class MainScreenFeaturesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string; the
     * first match in child order wins, and null means it is not shown.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Robolectric draws no frames by itself; the drawer slides only as frames are drawn. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty rounds of 20 ms, about 600 ms of looper time, each followed by a full draw of the
        // decor view into an off-screen bitmap.
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    @Test
    public void drawerOpensEveryScreenAndFreeUserSeesTheLock() {
        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // Setup starts a permission request; clearing it leaves only the menu's launches to check.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // For a free user the third drawer item shows the lock icon.
        assertEquals(R.drawable.ic_baseline_lock_24,
                shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());

        // The ids and screens are paired by index; each item must start exactly one activity.
        int[] ids = {R.id.nav_contacts, R.id.nav_message, R.id.nav_countdown, R.id.nav_purchase,
                R.id.nav_check_on_me, R.id.nav_card_info};
        Class<?>[] screens = {MainActivity.class, Config.class, SettingCountdownBeforeAlertActivity.class,
                NewSubsScreenActivity2.class, ActivityCheckingOnUser.class, NotificationICEActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // For a free user emergency call starts nothing and shows the premium dialog instead;
        // after the premium flag is set, the same item opens the call screen.
        menu.performIdentifierAction(R.id.nav_emergency_call, 0);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.become_premium), title.getText().toString());

        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        menu.performIdentifierAction(R.id.nav_emergency_call, 0);
        assertEquals(SetCallKotlin.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackMailsShareChoosesAndBackClosesTheDrawerFirst() {
        // A fake mail app with a mailto SENDTO filter, so the feedback intent finds a handler.
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        shadowOf(activity).clearNextStartedActivities();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // Feedback sends a mailto SENDTO; share wraps an ACTION_SEND intent in a chooser.
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());

        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // With the drawer open, the first back only closes it and the activity stays; the second
        // back finishes it.
        drawer.openDrawer(GravityCompat.START);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eighthDayAsksForReviewWhichFailsWithoutPlayStore() throws Exception {
        // A counter of 7 and a date long past stand for seven earlier days of use; opening the
        // screen moves the counter to 8, which asks for a review.
        app.getSharedPreferences(MainActivityWithNavDrawer.IN_APP_REVIEW_PREF, 0).edit()
                .putInt(MainActivityWithNavDrawer.IN_APP_REVIEW_COUNTER, 7)
                .putString(MainActivityWithNavDrawer.IN_APP_REVIEW_DATE, "01-01-2000").commit();
        Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // The review request completes off the main thread; up to 100 rounds of 20 ms are polled
        // for the failure toast shown when no Play Store is present.
        for (int i = 0; i < 100 && !"Review failed to start".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("Review failed to start", ShadowToast.getTextOfLatestToast());
        assertEquals(8, app.getSharedPreferences(MainActivityWithNavDrawer.IN_APP_REVIEW_PREF, 0)
                .getInt(MainActivityWithNavDrawer.IN_APP_REVIEW_COUNTER, 0));
    }

    @Test
    public void locationUpdatesAreAskedForOnlyWhileTheScreenIsResumed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location mode 3 is high accuracy, so the location settings check passes.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);

        // The last-location task completes only after the screen has paused: nothing is registered.
        ActivityController<MainActivityWithNavDrawer> main =
                Robolectric.buildActivity(MainActivityWithNavDrawer.class).create().start().resume().pause();
        awaitLastLocation(1);
        assertNull(ReflectionHelpers.getField(main.get(), "locationCallback"));

        // After resuming, the second completion does register the callback.
        main.resume();
        awaitLastLocation(2);
        assertNotNull(ReflectionHelpers.getField(main.get(), "locationCallback"));
    }

    /** The last-location task completes on the play-services thread; its listener logs first. */
    private static void awaitLastLocation(int completions) throws InterruptedException {
        // Counts the listener's start log lines and waits, up to about five seconds, for the given
        // number of completions.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("MainActivityWithNavDraw").stream()
                .filter(log -> log.msg.equals("onComplete: starts")).count() < completions; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void tourShowsOnFirstOpeningOnly() {
        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        View decor = activity.getWindow().getDecorView();
        String ok = app.getString(android.R.string.ok);
        // The tour shows three steps in order, each dismissed with OK after 200 ms of looper time;
        // once the last is dismissed, none is shown.
        for (int text : new int[]{R.string.btnPanicInfo, R.string.btnContactsInfo, R.string.btnMessageInfo}) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            assertNotNull(findText(decor, app.getString(text)));
            findText(decor, ok).performClick();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(findText(decor, app.getString(R.string.btnPanicInfo)));

        // A second opening waits 500 ms and finds no tour.
        activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.btnPanicInfo)));
    }
}
