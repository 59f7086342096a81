/*
 * Tests the floating alert bubble drawn over other apps. With the bubble switch stored on, overlay
 * permission granted, permissions granted and location enabled, the main screen starts
 * FloatingWidgetService, which the test then drives itself. The bubble is found among the views
 * Robolectric's window manager holds: a drag moves it without sending anything, a short tap opens
 * the countdown screen, and destroying the service removes it from the window.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.FloatingWidgetService;

public class FloatingBubbleTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches the views added to the window manager for the one with the bubble id; null once it
     * has been removed.
     */
    private View bubble() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getId() == R.id.bubble) return v;
        }
        return null;
    }

    private static void touch(View v, int action, float x) {
        // One touch event at the given x and a fixed y of 300; the time stamps are left at 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300, 0));
    }

    @Test
    public void storedSwitchShowsBubbleWhoseTapOpensCountdownAndStopRemovesIt() {
        // Every condition the main screen checks before starting the bubble service: the stored
        // switch, overlay permission, runtime permissions and location with both providers.
        Common.setBoolInPref(app, "SETTINGS_PREFERENCES", "FLOATING_BUBBLE_BTN", true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The main screen starts the bubble service when the switch is stored on.
        Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        Intent started;
        // The main screen may start other services first, so started intents are taken off the
        // queue until the bubble service's turns up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!FloatingWidgetService.class.getName().equals(started.getComponent().getClassName()));
        // Built with the intent the activity sent, so the service sees the same extras.
        ServiceController<FloatingWidgetService> service =
                Robolectric.buildService(FloatingWidgetService.class, started).create().startCommand(0, 1);

        View bubble = bubble();
        assertTrue(bubble.isAttachedToWindow());
        // The bubble is drawn as an application overlay, above other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) bubble.getLayoutParams()).type);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // A drag moves the bubble and sends nothing.
        int x = ((WindowManager.LayoutParams) bubble.getLayoutParams()).x;
        // An 80 px move between down and up counts as a drag: the window x changes and no screen
        // is opened.
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 180);
        touch(bubble, MotionEvent.ACTION_UP, 180);
        assertNotEquals(x, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A tap opens the countdown screen.
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_UP, 102);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CountdownBeforeSendingAlertActivity.class.getName(), opened.getComponent().getClassName());

        // Destroying the service detaches the bubble and removes it from the window manager.
        service.destroy();
        assertFalse(bubble.isAttachedToWindow());
        assertNull(bubble());
    }
}
