/*
 * Shows a bottom sheet of panic-alert settings: four switches and a shaking sensibility row, with
 * each switch mirrored by a boolean in the SETTINGS_PREFERENCES file. onCreateView copies the
 * stored values into the switches. onResume then attaches the listeners and recolors the premium
 * rows, so those first setChecked calls run before any listener exists. Turning a switch on runs a
 * chain of checks and stops at the first that fails, unchecking the switch and storing false. The
 * checks are the premium flag, overlay permission, the four runtime permissions, device location
 * and a non-empty AppProvider list, each switch using a subset. When every check passes, it starts
 * or restarts NotificationService, or FloatingWidgetService for the bubble, and stores true.
 */
package app.iggy.panicbutton2FreeVersion.Fragment;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.media.VolumeProviderCompat;

import app.iggy.panicbutton2FreeVersion.AppDialog;
import app.iggy.panicbutton2FreeVersion.AppProvider;
import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.MainActivity;
import app.iggy.panicbutton2FreeVersion.NewSubsScreenActivity2;
import app.iggy.panicbutton2FreeVersion.R;
import app.iggy.panicbutton2FreeVersion.Service.FloatingWidgetService;
import app.iggy.panicbutton2FreeVersion.Service.NotificationService;
import app.iggy.panicbutton2FreeVersion.ShakeActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class SettingsFragment extends BottomSheetDialogFragment {

    /**
     * Log tag for the Log.d traces below; it reads as an activity name, so filter logcat by this
     * exact string.
     */
    private static final String TAG = "SettingsActivity";
    /**
     * Bound in init. Each switch mirrors one key in SETTINGS_PREFERENCES: bubble to
     * FLOATING_BUBBLE_BTN, motion to MOTION_SENSOR, volume to VOLUME_KEYS, power to POWER_BUTTON.
     */
    private SwitchMaterial switch_floating_bubble;
    private SwitchMaterial switch_motion_sensor;
    private SwitchMaterial switch_volume_keys;
    private SwitchMaterial switch_power_key;
    /**
     * The shaking row opens ShakeActivity for premium users. The volume keys row is hidden on
     * Android 12 and later.
     */
    private LinearLayout shaking_sensibility_linear_layout, volume_keys_linear_layout;

    /**
     * Consulted before any of the three premium triggers is enabled. Each activation calls its
     * onCreate and then Search, and a null or empty result blocks the trigger.
     */
    AppProvider appProvider = new AppProvider();

    /**
     * Name of the preferences file holding the four switch states; the premium flag is read from a
     * separate file named "myPref".
     */
    public static final String SETTINGS_PREFERENCES = "SETTINGS_PREFERENCES";
    /**
     * Keys inside SETTINGS_PREFERENCES. A key never written reads as false through
     * getBoolFromPref, so every switch starts off until something stores true.
     */
    public static final String FLOATING_BUBBLE_BTN = "FLOATING_BUBBLE_BTN";
    public static final String MOTION_SENSOR = "MOTION_SENSOR";
    public static final String POWER_BUTTON = "POWER_BUTTON";
    public static final String VOLUME_KEYS = "VOLUME_KEYS";

    /**
     * Request code sent with every runtime permission request made from this fragment.
     */
    int PERMISSION_ALL = 1;
    /**
     * The four runtime permissions the bubble must hold before it starts. The three activate
     * methods each declare a local array with the same four entries that shadows this field.
     */
    String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Title and description texts of the four premium rows; setLockedAndUnlockedBtns recolors all
     * eight on each resume.
     */
    TextView                txt_motion_sensor_title, txt_motion_sensor_content,
            txt_volume_keys_title, txt_volume_keys_content,
            txt_power_key_title, txt_power_key_content,
            txt_shaking_sensibility_title, txt_shaking_sensibility_content;

    /**
     * No listeners are attached yet at this point, so the setChecked calls below only display the
     * stored state and write nothing back.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it itself.
        View v = inflater.inflate(R.layout.activity_settings, container, false);

        // init must run first: the switch fields used on the next lines stay null until it binds
        // them.
        init(v);
        switch_floating_bubble.setChecked(getBoolFromPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN));
        switch_motion_sensor.setChecked(getBoolFromPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR));
        switch_volume_keys.setChecked(getBoolFromPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS));
        switch_power_key.setChecked(getBoolFromPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON));

        return v;
    }


    /**
     * Asks the user to open the system location settings; the negative button has no listener and
     * only dismisses. Only the bubble path uses this dialog, while the other triggers show an
     * AppDialog instead.
     */
    private void turnOnLocation() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.diag_message))
                .setPositiveButton(R.string.diag_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start in its own task.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * disableMediaSession acts on this only when it is non-null; otherwise that call does nothing.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Runs on every resume, so coming back from the purchase screen recolors the rows if the
     * premium flag changed. Each setOn...Listener call replaces the previous listener rather than
     * adding a second one.
     */
    @Override
    public void onResume() {
        super.onResume();
        switchesAndButtons();
        setLockedAndUnlockedBtns();
    }


    // Attaches the listeners to the switches and to the shaking sensibility row
    private void switchesAndButtons()
    {
        // Turning on checks, in this order, overlay permission, the four runtime permissions and
        // device location. Each failure unchecks the switch, stores false and starts its own
        // recovery: the overlay settings screen, the permission prompt or the location dialog.
        // Unlike the other switches, the bubble has no premium check.
        switch_floating_bubble.setOnCheckedChangeListener((buttonView, isCheckedFloating) -> {


            if (isCheckedFloating) {
                // check if the permission is granted for bubble icon
                if (!Settings.canDrawOverlays(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.floating_bubble_permission), Toast.LENGTH_SHORT).show();
                    // setChecked(false) inside this listener does not call it again, so the next
                    // line stores false.
                    switch_floating_bubble.setChecked(false);

                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN, false );
                    //  grant permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getContext().getPackageName()));
                    // The switch is already unchecked and false is already stored, so the saved
                    // state stays off while the user is in the system overlay screen.
                    startActivityForResult(intent, 0);

                } else if (!hasPermissions(getContext(), PERMISSIONS)) {
                    // Reached when any one of the four permissions is missing, for example
                    // SEND_SMS denied while the other three are granted. The prompt then asks for
                    // all four, and the bubble stays off.
                    switch_floating_bubble.setChecked(false);
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN, false );
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
                    Toast.makeText(getContext(), getString(R.string.app_needs_permissions), Toast.LENGTH_LONG).show();
                } else if (isLocationEnabled(getContext())) {

                    Log.d(TAG, "onCreate: location is enabled" + isCheckedFloating);

                    // Only this branch reaches floatingBubble, which starts the service and stores
                    // true.
                    floatingBubble(isCheckedFloating);
                } else {
                    // Location is off: the switch is unchecked and false is stored before
                    // turnOnLocation offers the settings screen.
                    switch_floating_bubble.setChecked(false);
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN, false );

                   turnOnLocation();

                }
            } else {
                // when floating bubble is off, the bubble goes away
                getContext().stopService(new Intent(getContext(), FloatingWidgetService.class));
                // Turning off needs no checks; the service is stopped first, then false is stored.
                setBoolInPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN, false);
            }

        });

        // Premium is read from "myPref" on every toggle, so a purchase takes effect without
        // reopening the sheet. For a non-premium user the switch is flipped back and the upsell
        // dialog opens, and nothing is written to SETTINGS_PREFERENCES on that path.
        switch_motion_sensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheckedMS) {
                if (getBoolFromPref(getContext(), "myPref", Common.is_premium)) {
                    activateMotionSensor(isCheckedMS);
                } else {
                    switch_motion_sensor.setChecked(false);
                    openDialog();
                }

            }
        });

        // Same premium gate as the motion switch; the premium path hands both directions to
        // activateVolumeKeysToFireAlert.
        switch_volume_keys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheckedVS) {
                if (getBoolFromPref(getContext(), "myPref", Common.is_premium)) {
                    activateVolumeKeysToFireAlert(isCheckedVS);
                } else {
                    switch_volume_keys.setChecked(false);
                    openDialog();
                }
            }
        });

        // Overlay permission is checked only when turning on. Turning off goes straight to
        // activatePowerKeysToFireAlert, even if the permission has since been revoked.
        switch_power_key.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheckedPK) {
                if (getBoolFromPref(getContext(), "myPref", Common.is_premium)) {
                    // check if the overlay permission is granted; turning off needs none
                    if (isCheckedPK && !Settings.canDrawOverlays(getContext())) {
                        Toast.makeText(getContext(), getString(R.string.floating_bubble_permission), Toast.LENGTH_SHORT).show();
                        switch_power_key.setChecked(false);
                        setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, false );

                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getContext().getPackageName()));
                        startActivityForResult(intent, 0);
                    } else activatePowerKeysToFireAlert(isCheckedPK);
                } else {
                    switch_power_key.setChecked(false);
                    openDialog();
                }
            }
        });

        // The row is a click target rather than a switch. Premium users get ShakeActivity;
        // everyone else gets the upsell dialog.
        shaking_sensibility_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( getBoolFromPref(getContext(), "myPref", Common.is_premium)) {
                    startActivity(new Intent(getContext(), ShakeActivity.class));
                } else {
                    openDialog();
                }
            }
        });

        // Hides the volume keys row on API 31 and later, and also on a preview build whose
        // codename is "S" while its SDK_INT is still lower. Only the row's visibility changes; the
        // volume switch listener set above stays attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) {
            volume_keys_linear_layout.setVisibility(View.GONE);
        }
    }

    // Greys out the premium options when the user is not premium
    private void setLockedAndUnlockedBtns()
    {
        // Non-premium users see the eight premium texts in color4, premium users in black. The
        // bubble row has no text fields here and keeps its layout colors.
        if (!getBoolFromPref(getContext(), "myPref", Common.is_premium)) {
            txt_motion_sensor_title.setTextColor(getResources().getColor(R.color.color4));
            txt_motion_sensor_content.setTextColor(getResources().getColor(R.color.color4));

            txt_volume_keys_title.setTextColor(getResources().getColor(R.color.color4));
            txt_volume_keys_content.setTextColor(getResources().getColor(R.color.color4));

            txt_power_key_title.setTextColor(getResources().getColor(R.color.color4));
            txt_power_key_content.setTextColor(getResources().getColor(R.color.color4));

            txt_shaking_sensibility_title.setTextColor(getResources().getColor(R.color.color4));
            txt_shaking_sensibility_content.setTextColor(getResources().getColor(R.color.color4));

        } else {
            txt_motion_sensor_title.setTextColor(getResources().getColor(R.color.black));
            txt_motion_sensor_content.setTextColor(getResources().getColor(R.color.black));

            txt_volume_keys_title.setTextColor(getResources().getColor(R.color.black));
            txt_volume_keys_content.setTextColor(getResources().getColor(R.color.black));

            txt_power_key_title.setTextColor(getResources().getColor(R.color.black));
            txt_power_key_content.setTextColor(getResources().getColor(R.color.black));

            txt_shaking_sensibility_title.setTextColor(getResources().getColor(R.color.black));
            txt_shaking_sensibility_content.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Binds views by id from the freshly inflated layout; linearLayout4 is the volume keys row
     * that switchesAndButtons may hide.
     */
    private void init(View v)
    {
        switch_floating_bubble = v.findViewById(R.id.settings_switch_floating_bubble);
        switch_motion_sensor = v.findViewById(R.id.settings_switch_motion_sensor);
        switch_volume_keys = v.findViewById(R.id.settings_switch_volume_keys);
        switch_power_key = v.findViewById(R.id.settings_switch_power_key);
        shaking_sensibility_linear_layout = v.findViewById(R.id.linear_layout_shaking_sensibility);
        volume_keys_linear_layout = v.findViewById(R.id.linearLayout4);

        txt_motion_sensor_title = v.findViewById(R.id.txt_motion_sensor_title);
        txt_motion_sensor_content = v.findViewById(R.id.txt_motion_sensor_content);

        txt_volume_keys_title = v.findViewById(R.id.txt_volume_keys_title);
        txt_volume_keys_content = v.findViewById(R.id.txt_volume_keys_content);

        txt_power_key_title = v.findViewById(R.id.txt_power_key_title);
        txt_power_key_content = v.findViewById(R.id.txt_power_key_content);

        txt_shaking_sensibility_title = v.findViewById(R.id.txt_shaking_sensibility_title);
        txt_shaking_sensibility_content = v.findViewById(R.id.txt_shaking_sensibility_content);
    }


    /**
     * Runs only after the premium check passes. Turning off deactivates any media session,
     * restarts NotificationService if it is running and stores false. Turning on needs location
     * enabled, then all four permissions, then a non-empty AppProvider list; only then is the
     * service started or restarted and true stored.
     */
    private void activateVolumeKeysToFireAlert(boolean isCheckedVS)
    {
        // Local copy shadowing the field of the same name, with the same four permissions, passed
        // to hasPermissions and requestPermissions below.
        String[] PERMISSIONS = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION};

        if (!isCheckedVS) {
            // when switch button is turned off, media session should be reset/destroyed
            disableMediaSession();
            // resetActiveService restarts NotificationService only when it is already running;
            // when it is not, nothing is started.
            resetActiveService();
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS, isCheckedVS);
        } else if (isLocationEnabled(getContext())) {

            Log.d(TAG, "onCreate: location is enabled");
            // when the location is on then request for permissions if you don't have any
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                // Called from the switch's listener, so setChecked(false) does not call it again;
                // the next line stores false.
                switch_volume_keys.setChecked(false);
                setBoolInPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS, false);
                // Asks for all four permissions even when only one is missing. The toast that
                // follows shows whether or not a prompt appears.
                if (!hasPermissions(getContext(), PERMISSIONS))
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
                Toast.makeText(getContext(), getString(R.string.app_needs_permissions), Toast.LENGTH_SHORT).show();
            } else {
                // when you have permissions but you have no contacts... Give you alerts in order to acquire contacts
                appProvider.onCreate();
                // onCreate is called on the provider before each Search, and a null result is
                // treated the same as an empty list.
                List list = appProvider.Search();

                // For example, a list of one item has size 1 and enables the trigger; a null or
                // empty list leads to the contacts dialog instead.
                if (list != null && list.size() > 0) {

                    // check if service is active or not
                    if (!isMyServiceRunning(NotificationService.class)) {
                        // From API 26 (O) the service is started with startForegroundService,
                        // which requires it to call startForeground soon after starting; older
                        // versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(new Intent(getContext(), NotificationService.class));
                        } else getContext().startService(new Intent(getContext(), NotificationService.class));
                        Log.d(TAG, "onCheckedChanged: activates service");
                    } else {
                        // otherwise if service is already on and runs then just reset service
                        resetActiveService();
                    }
                    // isCheckedVS is always true on this path, so true is stored.
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS, isCheckedVS);

                } else {
                    // when there are no contacts disable switch button
                    switch_volume_keys.setChecked(false);
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS, false);
                    Toast.makeText(getContext(), R.string.no_contacts, Toast.LENGTH_LONG).show();
                    // if there are no contacts then redirect the user to add them
                    openContactDialog();
                }
            }
        } else {
            // Location is off: the switch is reset and false is stored before the location dialog
            // appears.
            switch_volume_keys.setChecked(false);
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, VOLUME_KEYS, false);
            Log.d(TAG, "onCreate: location is disabled");
            Toast.makeText(getContext(), getString(R.string.LocationDisabled), Toast.LENGTH_LONG).show();
            // The arguments carry id 1, the location message and the settings label as the
            // positive button resource id; the dialog is shown through the hosting activity's
            // fragment manager.
            AppDialog dialog = new AppDialog();
            Bundle arguments = new Bundle();
            arguments.putInt("id", 1);
            arguments.putString("message", getString(R.string.diag_message));
            arguments.putInt("positive_rid", R.string.diag_settings);
            dialog.setArguments(arguments);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Same flow as activateVolumeKeysToFireAlert, but it writes POWER_BUTTON and resets
     * switch_power_key. The overlay check has already run in the listener.
     */
    private void activatePowerKeysToFireAlert(boolean isCheckedPK)
    {
        String[] PERMISSIONS = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION};

        // Turning off resets the media session and restarts any running NotificationService,
        // exactly as the volume keys path does.
        if (!isCheckedPK) {
            // when switch button is turned off, media session should be reset/destroyed
            disableMediaSession();
            resetActiveService();
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, isCheckedPK);
        } else if (isLocationEnabled(getContext())) {

            Log.d(TAG, "onCreate: location is enabled");
            // when the location is on then request for permissions if you don't have any
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                // Called from inside the power switch listener, so this setChecked does not run
                // the listener again; the next line stores false.
                switch_power_key.setChecked(false);
                setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, false);
                if (!hasPermissions(getContext(), PERMISSIONS))
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
                Toast.makeText(getContext(), getString(R.string.app_needs_permissions), Toast.LENGTH_SHORT).show();
            } else {
                // when you have permissions but you have no contacts... Give you alerts in order to acquire contacts
                appProvider.onCreate();
                List list = appProvider.Search();

                if (list != null && list.size() > 0) {

                    // check if service is active or not
                    if (!isMyServiceRunning(NotificationService.class)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(new Intent(getContext(), NotificationService.class));
                        } else getContext().startService(new Intent(getContext(), NotificationService.class));
                        Log.d(TAG, "onCheckedChanged: activates service");
                    } else {
                        // otherwise if service is already on and runs then just reset service
                        resetActiveService();
                    }
                    // isCheckedPK is always true here, so true is stored.
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, isCheckedPK);

                } else {
                    // when there are no contacts disable switch button
                    switch_power_key.setChecked(false);
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, false);
                    Toast.makeText(getContext(), R.string.no_contacts, Toast.LENGTH_LONG).show();
                    // if there are no contacts then redirect the user to add them
                    openContactDialog();
                }
            }
        } else {
            // Location disabled: switch reset, false stored, toast, then the same AppDialog
            // arguments as the volume path.
            switch_power_key.setChecked(false);
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, POWER_BUTTON, false);
            Log.d(TAG, "onCreate: location is disabled");
            Toast.makeText(getContext(), getString(R.string.LocationDisabled), Toast.LENGTH_LONG).show();
            AppDialog dialog = new AppDialog();
            Bundle arguments = new Bundle();
            arguments.putInt("id", 1);
            arguments.putString("message", getString(R.string.diag_message));
            arguments.putInt("positive_rid", R.string.diag_settings);
            dialog.setArguments(arguments);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * When a session is held, points its playback at a remote VolumeProviderCompat with relative
     * control, maximum 100 and current 50. That provider's onAdjustVolume ignores volume key
     * presses. The session is then set inactive, so it stops receiving media button events.
     */
    private void disableMediaSession()
    {
        if (mediaSession != null) {
            VolumeProviderCompat myVolumeProvider =
                    new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {

                        @Override
                        public void onAdjustVolume(int direction) {
                            /* not implemented */
                        }
                    };

            mediaSession.setPlaybackToRemote(myVolumeProvider);
            mediaSession.setActive(false);
        }
    }

    /**
     * Same sequence as the two key triggers, with two differences. Turning off leaves the media
     * session alone. On an empty list, the contacts dialog opens before the toast.
     */
    private void activateMotionSensor(boolean isCheckedMS)
    {
        String[] PERMISSIONS = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION};

        // Turning off only restarts a running NotificationService and stores false.
        if (!isCheckedMS) {
            resetActiveService();
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR, isCheckedMS);
        } else if (isLocationEnabled(getContext())) {

            Log.d(TAG, "onCreate: location is enabled");
            // when the location is on then request for permissions if you don't have any
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                switch_motion_sensor.setChecked(false);
                setBoolInPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR, false);
                if (!hasPermissions(getContext(), PERMISSIONS))
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
                Toast.makeText(getContext(), getString(R.string.app_needs_permissions), Toast.LENGTH_SHORT).show();
            } else {
                // when you have permissions but you have no contacts... Give you alerts in order to acquire contacts
                appProvider.onCreate();
                List list = appProvider.Search();

                if (list != null && list.size() > 0) {
                    // The running check keeps a second start call away from an already running
                    // service, and that case restarts it instead.
                    if (!isMyServiceRunning(NotificationService.class)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(new Intent(getContext(), NotificationService.class));
                        } else getContext().startService(new Intent(getContext(), NotificationService.class));
                        Log.d(TAG, "onCheckedChanged: activates service");
                    } else {
                        resetActiveService();
                    }
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR, isCheckedMS);
                } else {
                    switch_motion_sensor.setChecked(false);
                    setBoolInPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR, false);
                    openContactDialog();
                    Toast.makeText(getContext(), R.string.no_contacts, Toast.LENGTH_LONG).show();

                }
            }
        } else {
            // Location disabled: switch reset, false stored, toast, then the AppDialog with id 1
            // pointing at location settings.
            switch_motion_sensor.setChecked(false);
            setBoolInPref(getContext(), SETTINGS_PREFERENCES, MOTION_SENSOR, false);
            Log.d(TAG, "onCreate: location is disabled");
            Toast.makeText(getContext(), getString(R.string.LocationDisabled), Toast.LENGTH_LONG).show();
            AppDialog dialog = new AppDialog();
            Bundle arguments = new Bundle();
            arguments.putInt("id", 1);
            arguments.putString("message", getString(R.string.diag_message));
            arguments.putInt("positive_rid", R.string.diag_settings);
            dialog.setArguments(arguments);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }



    /**
     * The listener calls this only with true and only after all of its checks pass. The start call
     * is skipped when FloatingWidgetService is already listed as running, and isChecked is stored
     * either way.
     */
    private void floatingBubble(boolean isChecked)
    {

        if (isChecked) {
            if (!isMyServiceRunning(FloatingWidgetService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(new Intent(getContext(), FloatingWidgetService.class));
                } else getContext().startService(new Intent(getContext(), FloatingWidgetService.class));
            }
        }
        setBoolInPref(getContext(), SETTINGS_PREFERENCES, FLOATING_BUBBLE_BTN, isChecked );
    }

    /**
     * Scans running services with no count limit (Integer.MAX_VALUE) and compares fully qualified
     * class names, such as app.iggy.panicbutton2FreeVersion.Service.NotificationService. Returns
     * false when no entry matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 28 (P) and later this asks LocationManager directly. Earlier versions read
     * Settings.Secure.LOCATION_MODE, where a missing value defaults to LOCATION_MODE_OFF and any
     * other mode, for example LOCATION_MODE_BATTERY_SAVING, counts as enabled.
     */
    public static Boolean isLocationEnabled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);

            return locationManager.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return  (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }


    /**
     * Stops and then starts NotificationService, so a fresh instance begins, using the same O
     * version split for the start call. Does nothing at all when the service is not running.
     */
    private void resetActiveService()
    {
        // if the service is running, stop it and start it again
        if (isMyServiceRunning(NotificationService.class)) {
            Intent intent = new Intent(getContext(), NotificationService.class);
            getContext().stopService(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(new Intent(getContext(), NotificationService.class));
            } else getContext().startService(new Intent(getContext(), NotificationService.class));
        }
    }


    /**
     * Returns true only when every listed permission is granted. A null context, a null array or
     * an empty array also yields true, so hasPermissions(ctx) with no permissions returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Premium upsell shown whenever a non-premium user touches a premium option. The positive
     * button opens NewSubsScreenActivity2; the negative one has no listener and only dismisses.
     */
    public void openDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.become_premium)
                .setMessage(getString(R.string.premium_app))
                .setPositiveButton(R.string.redirect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // redirect to purchase screen to acquire premium features
                        startActivity(new Intent(getContext(), NewSubsScreenActivity2.class));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_baseline_shopping_cart_24_purple)
                .show();
    }

    /**
     * Shown when AppProvider returns no items; the positive button opens MainActivity and the
     * negative one only dismisses.
     */
    public void openContactDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.addContactsDialogTitle)
                .setMessage(getString(R.string.addContactsDialogMessage))
                .setPositiveButton(R.string.add, (dialog, which) -> startActivity(new Intent(getContext(), MainActivity.class)))
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_baseline_contacts_24)
                .show();

    }

    /**
     * Looks up the preferences file by name on each call and reads with a default of false, so an
     * absent key, including the premium flag, reads as off.
     */
    public Boolean getBoolFromPref(Context context, String prefFileName, String title) {
        SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(title, false);
    }

    /**
     * commit writes synchronously before returning, so a following getBoolFromPref sees the new
     * value; its boolean result is ignored. The Boolean is unboxed by putBoolean, so a null value
     * would throw NullPointerException.
     */
    public void setBoolInPref(Context context, String prefFileName, String key, Boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
