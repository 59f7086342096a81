/*
 * Lets premium users switch the ICE notification service on and off, and sends other users to the
 * subscription screen. The start button reads the "myPref" premium flag at click time: premium
 * users stop NotificationICEService if it is running and start it otherwise, while other users get
 * a dialog that opens NewSubsScreenActivity2. onResume re-tints the start button from the same
 * flag, so it shows the active colour after a purchase. A second button opens the information
 * screen, and the toolbar's up arrow acts as back.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.NotificationICEService;

public class NotificationICEActivity extends AppCompatActivity {

    private static final String TAG = "NotificationICEActivity";

    private Button  btn_start_not;
    private Button btn_fill_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_ice);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be installed as the action bar first; otherwise getSupportActionBar
        // returns null and the next call fails.
        setSupportActionBar(toolbar);

        // enable back navigation on the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        init();

        // The flag is read on every click rather than cached, so a purchase made after the screen
        // opened takes effect without recreating the activity.
        btn_start_not.setOnClickListener(view -> {
            // user is premium user
            if (Common.getBoolFromPref(this, "myPref", Common.is_premium))
                startNotification();
            else
                // user isn't premium user, offer the subscription
                openDialogToBuy();
        });

        btn_fill_info.setOnClickListener(view -> {
            startActivity(new Intent(NotificationICEActivity.this, NotificationICEInformationActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to the screen, including after the subscription screen closes.
        userIsPremium();
    }

    /**
     * Only changes the button colour; the button stays clickable, and the click handler decides
     * between the service and the dialog.
     */
    private void userIsPremium() {
        // user is not a premium user
        if (!Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
            btn_start_not.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));
        } else {
            btn_start_not.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButton));
        }
    }

    /**
     * The negative button has no listener and just dismisses the dialog.
     */
    public void openDialogToBuy() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.become_premium)
                .setMessage(getString(R.string.premium_app))
                .setPositiveButton(R.string.redirect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // redirect to subscription payment
                        startActivity(new Intent(NotificationICEActivity.this, NewSubsScreenActivity2.class));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_baseline_shopping_cart_24_purple)
                .show();
    }

    /**
     * The same button both starts and stops the service, depending on whether it is running at the
     * time of the click.
     */
    private void startNotification() {
        if (isMyServiceRunning(NotificationICEService.class)) {
            Intent stopService = new Intent(this, NotificationICEService.class);
            this.stopService(stopService);
        } else {
            // API 26+ - Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 (API 26) the service must be started in the foreground.
                startForegroundService(new Intent(this, NotificationICEService.class));
            } else {
                // API 26- Not Oreo
                Intent startServiceIntent = new Intent(this,
                        NotificationICEService.class);
                startService(startServiceIntent);
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.d(TAG, "onSupportNavigateUp: here");

        // Up navigation behaves like back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    private void init() {
        btn_start_not = findViewById(R.id.btn_start_not);
        btn_fill_info = findViewById(R.id.btn_fill_info);
    }
}
