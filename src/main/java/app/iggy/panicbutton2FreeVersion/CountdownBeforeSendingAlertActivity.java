package app.iggy.panicbutton2FreeVersion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.ExampleService;
import app.iggy.panicbutton2FreeVersion.Service.ServiceCountdownBeforeAlert;

/**
 * Every alert path opens this screen. With the countdown on, ServiceCountdownBeforeAlert counts
 * the saved seconds down and sends the alert at zero unless the user cancels here or from its
 * notification; with the countdown off the alert goes out at once.
 */
public class CountdownBeforeSendingAlertActivity extends AppCompatActivity {

    private final Handler mHandler = new Handler();
    private TextView txt_countdown;
    private int secondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown_before_sending_alert);

        txt_countdown = findViewById(R.id.txt_countdown);
        Button btn_cancel_alert = findViewById(R.id.btn_cancel_alert);
        btn_cancel_alert.setOnClickListener(v -> cancelAlert());

        // A new alert starts: a stop pressed on an earlier one must not hold this one back.
        Common.setBoolInPref(this, "myPref", MainActivityWithNavDrawer.SERVICE_STOPPED, false);

        SharedPreferences prefs = getSharedPreferences(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN, MODE_PRIVATE);
        if (prefs.getBoolean(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN_SWITCH, true)) {
            secondsLeft = prefs.getInt(SettingCountdownBeforeAlertActivity.NUMBER_PICKER, 5);
            ContextCompat.startForegroundService(this, new Intent(this, ServiceCountdownBeforeAlert.class));
            mHandler.post(mRunnable);
        } else {
            ContextCompat.startForegroundService(this, new Intent(this, ExampleService.class));
            Toast.makeText(this, R.string.alert_sent, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Shows the seconds left; the service, not this screen, sends the alert at zero.
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                finish();
                return;
            }
            txt_countdown.setText(String.valueOf(secondsLeft));
            secondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };

    private void cancelAlert() {
        stopService(new Intent(this, ServiceCountdownBeforeAlert.class));
        Toast.makeText(this, R.string.alert_cancelled, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }
}
