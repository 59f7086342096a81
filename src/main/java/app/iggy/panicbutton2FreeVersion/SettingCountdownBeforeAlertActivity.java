/*
 * Lets the user switch a countdown before an alert on or off and pick its length, from 5 to 30,
 * keeping both in the `MY_PREF_COUNTDOWN` preferences file. `onCreate` loads the stored switch
 * state (default true) and picker value (default 5). On first launch it also writes the switch as
 * true and clears a first-run flag kept in a separate preferences file. The picker listener keeps
 * `timePicked` in step with the wheel. Save restarts `NotificationService` if it is running, then
 * writes the switch and `timePicked`, shows a toast and closes. Back and Up both open a
 * confirmation dialog, and only its negative result closes the screen without saving.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.iggy.panicbutton2FreeVersion.Service.NotificationService;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingCountdownBeforeAlertActivity extends AppCompatActivity implements View.OnClickListener,
        AppDialog.DialogEvents {

    /**
     * Preferences file holding the one-time first-run flag, kept apart from the countdown settings
     * file named by `MY_PREF_COUNTDOWN`.
     */
    public static final String MYPREF_ALERTS = "myPrefAlerts";
    public static final String MYPREF_ALERTS_IS_FIRST_TIME_COUNTDOWN = "myPrefCountdownFirstTime";
    public static final String MY_PREF_COUNTDOWN = "myPrefCountdownEnabled";
    public static final String MY_PREF_COUNTDOWN_SWITCH = "myPrefCountdownSwitch";
    public static final String NUMBER_PICKER = "NUMBER_PICKER";

    private static final String TAG = "SettingCountdownBeforeA";
    private Button btn_save;
    private SwitchMaterial mSwitch;
    private NumberPicker numberPicker;
    /**
     * Value written on Save; starts at 5 to match the picker's minimum and the default read in
     * `onCreate`.
     */
    private int timePicked = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_countdown_before_alert);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();

        btn_save.setOnClickListener(this);

        SharedPreferences prefs = getSharedPreferences(MY_PREF_COUNTDOWN, MODE_PRIVATE);

        Boolean countdownSwitch = prefs.getBoolean(MY_PREF_COUNTDOWN_SWITCH, true);

        mSwitch.setChecked(countdownSwitch);

        Boolean isFirstTimeCountdown = getBooleanAlertFromPref(this, MYPREF_ALERTS,
                MYPREF_ALERTS_IS_FIRST_TIME_COUNTDOWN);

        // The flag reads true when it has never been stored, so this runs on the first open. It
        // stores switch = true and then flips the flag to false so later opens skip it.
        if (isFirstTimeCountdown) {
            SharedPreferences pref = getSharedPreferences(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SettingCountdownBeforeAlertActivity.MY_PREF_COUNTDOWN_SWITCH, true);
            editor.commit();
            setBooleanAlertInPref(this, MYPREF_ALERTS,
                    MYPREF_ALERTS_IS_FIRST_TIME_COUNTDOWN, false);
        }

        // The picker range is set in `init()` before this call, so `setValue` can adjust a stored
        // value that falls outside 5..30.
        int value = prefs.getInt(NUMBER_PICKER, 5);
        numberPicker.setValue(value);
        // Read back from the picker rather than from `value`, so `timePicked` matches what is
        // actually shown.
        timePicked = numberPicker.getValue();

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timePicked = newVal;
            }
        });
    }

    private void init() {
        numberPicker = findViewById(R.id.numberPicker2);

        // Inclusive range of 5 to 30; it must be set before `onCreate` calls `setValue`.
        numberPicker.setMaxValue(30);
        numberPicker.setMinValue(5);

        mSwitch = findViewById(R.id.switch_countdown);
        btn_save = findViewById(R.id.btn_save);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home arrow goes through `onBackPressed`, so it shows the same confirmation
        // dialog instead of leaving directly.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * `commit` writes synchronously, so the value is on disk before this method returns.
     */
    public void setBooleanAlertInPref(Context context, String mypreferences, String key_alert, Boolean bool) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(mypreferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key_alert, bool); // value to store
        editor.commit();
    }

    /**
     * Defaults to true when the key is absent, which is what makes the first-run branch in
     * `onCreate` fire.
     */
    public Boolean getBooleanAlertFromPref(Context context, String mypreferences, String key_alert) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(mypreferences, MODE_PRIVATE);
        return sharedpreferences.getBoolean(key_alert, true);
    }

    @Override
    public void onClick(View v) {
        // Restarts the service first, then commits both settings, confirms with a toast and closes
        // the screen.
        if (v.getId() == R.id.btn_save) {
            resetActiveService();
            SharedPreferences prefs = getSharedPreferences(MY_PREF_COUNTDOWN, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(MY_PREF_COUNTDOWN_SWITCH, mSwitch.isChecked());
            editor.putInt(NUMBER_PICKER, timePicked);
            editor.commit();
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // reset service so that it can start listening and processing again
    private void resetActiveService() {
        // check if the notification service is running
        final boolean isRunning = isMyServiceRunning(NotificationService.class);

        // if active service stop it, then restart it
        if (isRunning) {
            // Stops and starts the service again only when it was already running; if it was not
            // running, it stays off.
            stopService(new Intent(SettingCountdownBeforeAlertActivity.this, NotificationService.class));

            // From Android 8.0 (API 26), `startForegroundService` is the call for starting a
            // service that must promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SettingCountdownBeforeAlertActivity.this.startForegroundService(new Intent(SettingCountdownBeforeAlertActivity.this, NotificationService.class));
            } else {
                SettingCountdownBeforeAlertActivity.this.startService(new Intent(SettingCountdownBeforeAlertActivity.this, NotificationService.class));
            }
        }
    }

    // checks if our notification service is currently running/active
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // `Integer.MAX_VALUE` places no limit on how many entries come back; the loop returns on
        // the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name of each running service.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.d(TAG, "onSupportNavigateUp: here");
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: starts");
        // The id 2 and the caption resource ids go to `AppDialog` in its arguments, and the id
        // comes back in the result callbacks below.
        AppDialog appDialog = new AppDialog();

        Bundle args = new Bundle();
        args.putInt("id", 2);
        args.putString("message", getString(R.string.cancelEditDiag_message));
        args.putInt("positive_rid", R.string.cancelEditDiag_positive_caption);
        args.putInt("negative_rid", R.string.cancelEditDiag_negative_caption);

        appDialog.setArguments(args);

        appDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onPositiveDialogResult(int id, Bundle args) {

    }

    @Override
    public void onNegativeDialogResult(int id, Bundle args) {
        // Closes the screen without saving, discarding any unsaved picker or switch changes.
        finish();
    }

    @Override
    public void onDialogCancelled(int id) {

    }
}
