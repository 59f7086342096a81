/*
 * Shows a draggable bubble in an overlay window and runs as a foreground service with a silent
 * notification. A tap on the bubble opens CountdownBeforeSendingAlertActivity. onCreate posts the
 * notification, inflates the layout, adds it to the WindowManager near the top-left corner, and
 * attaches a touch listener that moves the window by changing the same params object it was added
 * with. The touch listener consumes down, move and up events, so the click listener runs only
 * through performClick, on an up that stayed within TAP_SLOP of the down point. onDestroy removes
 * the view.
 */
package app.iggy.panicbutton2FreeVersion.Service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.App;
import app.iggy.panicbutton2FreeVersion.CountdownBeforeSendingAlertActivity;
import app.iggy.panicbutton2FreeVersion.R;

/**
 * A bubble over other apps that can be dragged and opens the alert countdown when tapped. Its
 * callers start it only once the overlay permission is granted.
 */
public class FloatingWidgetService extends Service {

    private static final int NOTIFICATION_ID = 4;
    // Moves shorter than this many pixels count as a tap, not a drag.
    private static final int TAP_SLOP = 10;

    /**
     * Set in onCreate; the touch listener and onDestroy both use this manager and floatingView.
     */
    private WindowManager windowManager;
    private View floatingView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground under id 4, on channel CHANNEL_ID4, before any window is added.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, App.CHANNEL_ID4)
                .setSmallIcon(R.drawable.shield_free)
                .setContentTitle(getString(R.string.floating_bubble))
                .setContentText(getString(R.string.floating_bubble_content))
                .setNotificationSilent()
                .build());

        // With a null root, the layout_ attributes of the layout's root are not applied, so the
        // window params below alone decide the size.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
        // A TYPE_APPLICATION_OVERLAY window needs the overlay permission, or addView fails.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so the
        // bubble starts at the left edge, 100 px down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        View bubble = floatingView.findViewById(R.id.bubble);
        // A Service context has no task of its own, so the activity must be started with
        // FLAG_ACTIVITY_NEW_TASK.
        bubble.setOnClickListener(v -> {
            Intent intent = new Intent(this, CountdownBeforeSendingAlertActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        bubble.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view moves under the finger.
                        // Example: down at (300, 400) with params (0, 100), then a move to (350,
                        // 420), puts the window at (50, 120).
                        initialX = params.x;
                        initialY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - touchX);
                        params.y = initialY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The tap test compares the up point with the down point. A drift of 9 px
                        // on each axis still clicks. A drift of 10 px on either axis counts as a
                        // drag.
                        if (Math.abs(event.getRawX() - touchX) < TAP_SLOP
                                && Math.abs(event.getRawY() - touchY) < TAP_SLOP) {
                            v.performClick();
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only runs when started.
        return null;
    }
}
