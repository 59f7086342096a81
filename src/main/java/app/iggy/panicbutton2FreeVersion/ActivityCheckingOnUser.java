/*
 * A settings screen that configures and toggles a background check-on-me service. onCreate binds
 * the views and seeds defaults on the first open. It then restores both spinners and both switches
 * from the "myPrefAlerts" preference file, and every later change is written straight back there.
 * The start button runs a chain of gates: premium flag, then a saved-contact search through
 * AppProvider, then the location setting, then runtime permissions. Only when all of these pass
 * does it start or stop ServiceCheckOnMe. When location is off, an AppDialog is shown, and its
 * positive callback opens the system location settings.
 */
package app.iggy.panicbutton2FreeVersion;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.ServiceCheckOnMe;

import java.util.List;

/**
 * One OnItemSelectedListener serves both spinners, telling them apart by view id, and the
 * AppDialog.DialogEvents callbacks receive the result of the location dialog built in
 * startChecking.
 */
public class ActivityCheckingOnUser extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AppDialog.DialogEvents
{
    private static final String TAG = "ActivityCheckingOnUser";
    private Spinner spinnerTimeToSendNot, spinnerTimeForAlert;
    private Button btnStart;
    private SwitchCompat tone, vibration;
    /**
     * Name of the SharedPreferences file holding every setting on this screen; the MYPREF_*
     * constants below are keys inside it.
     */
    public final static String MYPREF_ALERTS = "myPrefAlerts";
    public final static String MYPREF_TIME_ALERT = "myPrefTimeAlert";
    public final static String MYPREF_TIME_NOT = "myPrefTimeNot";
    public final static String MYPREF_ALERTS_IS_FIRST_TIME = "myPrefAlertsFirstTime";
    public final static String MYPREF_TONE = "myPrefToneCheckUser";
    public final static String MYPREF_VIBRATION = "myPrefVibrationCheckUser";

    /**
     * Built by a plain field initializer, so startChecking calls its onCreate itself before each
     * Search.
     */
    AppProvider appProvider = new AppProvider();

    @Override protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_checking_on_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
        // Must run before settingAdapters so that the seeded "30" and "1" values are already
        // stored when the spinners restore their selections.
        IsFirstTimeOpened();
        // Only VIBRATE is requested at creation; the wider permission set is requested when the
        // user tries to start the service.
        String[] permission = {Manifest.permission.VIBRATE};
        if (!hasPermissions(this, permission))
        {
            ActivityCompat.requestPermissions(this, permission, 1);
        }
        settingAdapters();
        // Only recolours the button; the premium gate that blocks the action is inside
        // startChecking.
        userIsPremium();
        btnStart.setOnClickListener(view -> startChecking());
        setChecksToneAndVib();
    }

    // Starts the check-on-me service, or stops it if it is already running
    private void startChecking()
    {
        // The premium flag lives in a different preference file ("myPref") under the key
        // Common.is_premium; when it is false, only the purchase dialog appears.
        if (Common.getBoolFromPref(ActivityCheckingOnUser.this, "myPref", Common.is_premium))
        {
            appProvider.onCreate();
            List<?> result = appProvider.Search();

            // A null or empty contact list stops here: the service is neither started nor stopped,
            // and the user is offered the contacts screen instead.
            if (result == null || result.size() <= 0)
            {
                openContactDialog();
                Toast.makeText(ActivityCheckingOnUser.this, R.string.no_contacts, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (isLocationEnabled(ActivityCheckingOnUser.this))
                {
                    Log.d(TAG, "onCreate: location is enabled");
                    // All five permissions must already be granted; the request below also asks
                    // for RECORD_AUDIO and GET_ACCOUNTS, which this check does not require.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
                    {
                        if (isMyServiceRunning(ServiceCheckOnMe.class))
                        {
                            stopService(new Intent(this, ServiceCheckOnMe.class));
                        } else
                        {
                            // From Android O on, an app in the foreground must use
                            // startForegroundService, and the service then has to call
                            // startForeground promptly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                startForegroundService(new Intent(this, ServiceCheckOnMe.class));
                            } else
                            {
                                startService(new Intent(this, ServiceCheckOnMe.class));
                            }
                        }
                    }
                    else
                    {
                        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS, Manifest.permission.VIBRATE};
                        if (!hasPermissions(this, permissions))
                        {
                            ActivityCompat.requestPermissions(this, permissions, 1);
                        }
                        // The toast appears whether or not a request was issued, and this tap
                        // never starts the service, so the user has to press the button again
                        // after granting.
                        Toast.makeText(this,getString(R.string.app_needs_permissions), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Log.d(TAG, "onCreate: location is disabled");
                    Toast.makeText(ActivityCheckingOnUser.this, getString(R.string.LocationDisabled), Toast.LENGTH_LONG).show();
                    // The dialog carries id 1 and a settings-button label; its positive result
                    // reaches onPositiveDialogResult, which does not inspect the id.
                    AppDialog dialog = new AppDialog();
                    Bundle args = new Bundle();
                    args.putInt("id", 1);
                    args.putString("message", getString(R.string.diag_message));
                    args.putInt("positive_rid", R.string.diag_settings);
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), null);
                }
            }
        }
        else
        {
            openDialogToBuy();
        }
    }

    public void openContactDialog()
    {
        // The positive button sends the user to MainActivity, and the negative button just closes
        // the dialog.
        new AlertDialog.Builder(ActivityCheckingOnUser.this).setTitle(R.string.addContactsDialogTitle).setMessage(getString(R.string.addContactsDialogMessage)).setPositiveButton(R.string.add, (dialog, which) ->{startActivity(new Intent(ActivityCheckingOnUser.this, MainActivity.class));}).setNegativeButton(android.R.string.no, null).setIcon(R.drawable.ic_baseline_contacts_24).show();
    }

    private void setChecksToneAndVib()
    {
        // An unset key reads as true, so tone and vibration both start switched on.
        tone.setChecked(getBooleanAlertFromPref(this, MYPREF_ALERTS, MYPREF_TONE));
        vibration.setChecked(getBooleanAlertFromPref(this, MYPREF_ALERTS, MYPREF_VIBRATION));

        // Listeners are attached after setChecked so that restoring the stored state does not
        // trigger a redundant write.
        tone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean bool)
            {
                Common.setBoolInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TONE, bool);
            }
        });
        vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean bool)
            {
                Common.setBoolInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_VIBRATION, bool);
            }
        });
    }

    private void userIsPremium()
    {
        // Non-premium users see a grey button, but it stays clickable and leads to the purchase
        // dialog.
        if (!Common.getBoolFromPref(ActivityCheckingOnUser.this, "myPref", Common.is_premium))
        {
            btnStart.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));
        }
        else
        {
            btnStart.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButton));
        }
    }

    private void settingAdapters()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timeNotification, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeToSendNot.setAdapter(adapter);
        // The stored text defaults to "10" when unset; if no adapter item equals it, setSpinText
        // selects nothing and the spinner keeps its first item.
        setSpinText(spinnerTimeToSendNot, getStringAlertFromPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_NOT));
        spinnerTimeToSendNot.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.timeAlert, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeForAlert.setAdapter(adapter2);
        setSpinText(spinnerTimeForAlert, getStringAlertFromPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_ALERT));
        spinnerTimeForAlert.setOnItemSelectedListener(this);
    }


    private void IsFirstTimeOpened()
    {
        // The first-open flag defaults to true, so a missing key counts as a first visit; it is
        // then cleared so that the info dialog and default values appear only once.
        if (getBooleanAlertFromPref(this, MYPREF_ALERTS, MYPREF_ALERTS_IS_FIRST_TIME))
        {
            openDialog();
            Common.setBoolInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_ALERTS_IS_FIRST_TIME, false);
            setStringAlertInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_NOT, "30");
            setStringAlertInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_ALERT, "1");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, including ids this switch does not handle.
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.menu_item_info:
                openDialog();
                break;
        }
        return true;
    }

    /**
     * API 28 and above ask LocationManager directly; older versions read Secure.LOCATION_MODE,
     * where a missing value counts as off and every other mode counts as enabled.
     */
    public static Boolean isLocationEnabled(Context mContext)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();

        }else{
            int mode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    public void openDialogToBuy()
    {
        // The positive button opens the subscription screen NewSubsScreenActivity2.
        new AlertDialog.Builder(ActivityCheckingOnUser.this).setTitle(R.string.become_premium).setMessage(getString(R.string.premium_app)).setPositiveButton(R.string.redirect, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ActivityCheckingOnUser.this.startActivity(new Intent(ActivityCheckingOnUser.this, NewSubsScreenActivity2.class));
            }

        }).setNegativeButton(android.R.string.no, null).setIcon(R.drawable.ic_baseline_shopping_cart_24_purple).show();
    }

    /**
     * Returns false at the first permission not granted; a null context, null array or empty array
     * yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares fully qualified class names against the running services. On newer Android versions
     * getRunningServices lists only the caller's own services, which is enough to find
     * ServiceCheckOnMe.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void openDialog()
    {
        // The same info dialog appears on the first open and from the info menu item.
        new AlertDialog.Builder(ActivityCheckingOnUser.this).setTitle(R.string.Information_about_check_on_me).setMessage(getString(R.string.dialog_check_on_me)).setPositiveButton("Okay", null).setIcon(R.drawable.ic_baseline_remove_red_eye_24_purple).show();
    }

    private void init()
    {
        spinnerTimeToSendNot = findViewById(R.id.spinnerTimeNotification);
        spinnerTimeForAlert = findViewById(R.id.spinnerTimeAlert);
        btnStart = findViewById(R.id.btnStartCheckingOnUser);
        tone = findViewById(R.id.alert_tone);
        vibration = findViewById(R.id.alert_vibration);
    }

    /**
     * Stores the chosen item's text under the key for that spinner and turns the displayed
     * selection view (child 0) white.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
    {
        if (adapterView.getId() == R.id.spinnerTimeNotification)
        {
            setStringAlertInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_NOT, adapterView.getItemAtPosition(position).toString());
            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
        }
        else if (adapterView.getId() == R.id.spinnerTimeAlert)
        {
            setStringAlertInPref(ActivityCheckingOnUser.this, MYPREF_ALERTS, MYPREF_TIME_ALERT, adapterView.getItemAtPosition(position).toString());
            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
        }
    }

    public void setSpinText(Spinner spin, String text)
    {
        // The loop has no break, so if two items share the text, the later one ends up selected.
        for(int i = 0; i < spin.getAdapter().getCount(); i++)
        {
            if(spin.getAdapter().getItem(i).toString().equals(text))
            {
                spin.setSelection(i);
            }
        }
    }

    /**
     * commit writes synchronously, so a following getStringAlertFromPref sees the new value at
     * once.
     */
    public void setStringAlertInPref(Context context, String pref_name, String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringAlertFromPref(Context context, String pref_name, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        // Returns "10" when the key has never been written.
        return prefs.getString(key, "10");
    }

    public Boolean getBooleanAlertFromPref(Context context, String pref_name, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView){}

    @Override
    public void onPositiveDialogResult(int dialogId, Bundle args)
    {
        // Every positive result, whatever its dialogId, opens the location settings; NEW_TASK
        // starts that screen in its own task.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Declining the location dialog does nothing, so the service stays in its current state until
     * the user taps start again.
     */
    @Override public void onNegativeDialogResult(int dialogId, Bundle args)
    {
    }

    @Override public void onDialogCancelled(int dialogId)
    {
    }

}
