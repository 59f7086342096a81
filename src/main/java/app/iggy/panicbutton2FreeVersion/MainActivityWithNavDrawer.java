/*
 * Runs the app's main screen: a panic button that opens the countdown screen once contacts,
 * location and four runtime permissions are all in place, an emergency-call button, a navigation
 * drawer and a bottom bar that open the other screens. onCreate wires views and listeners, asks
 * for permissions and starts a billing query. The query stores the subscription result as the
 * premium flag in the "myPref" preferences, and the call buttons, drawer icons and notification
 * service all read that flag. Each onResume rechecks permissions and location mode, starts
 * high-accuracy location updates that fill the coordinate and address views, and starts background
 * services; onPause and onDestroy remove those updates. onResume also counts distinct days of use
 * and asks for an in-app review once the count reaches a threshold.
 */
package app.iggy.panicbutton2FreeVersion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Fragment.SettingsFragment;
import app.iggy.panicbutton2FreeVersion.Service.FloatingWidgetService;
import app.iggy.panicbutton2FreeVersion.Service.NotificationService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Acts as the listener for three sources: results from the AppDialog shown for location, purchase
 * updates, and drawer item taps; the bottom bar gets its own listener field instead.
 */
public class MainActivityWithNavDrawer extends AppCompatActivity implements
        AppDialog.DialogEvents, PurchasesUpdatedListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Id passed to AppDialog by askForLocationDialog. The dialog callbacks below receive it back
     * but do not branch on it, so the positive button of any AppDialog shown from this activity
     * opens the location settings.
     */
    public static final int DELETE_DIALOG_ID = 1;

    /**
     * Created with the activity and initialised by calling its onCreate inside triggerAlert before
     * each Search, so the contact list is read again on every panic press.
     */
    AppProvider appProvider = new AppProvider();
    BottomNavigationView bottomNavigationView;

    DrawerLayout drawerLayout;

    /**
     * Latest fix from the location callback. It is replaced on every update and read again by the
     * geocoding task, which may run after a newer fix has arrived.
     */
    Location location;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    /**
     * Null until getCurrentLocation first registers updates; onPause and onDestroy remove updates
     * only when it is set.
     */
    private LocationCallback locationCallback = null;
    private FloatingActionButton fab;
    private static final String TAG = "MainActivityWithNavDraw";
    /**
     * Number of distinct days with a resume needed before the review flow is requested;
     * counterForReview compares the stored day count against it with >=.
     */
    private final int counter = 8;      //for the inAppReviewPopUp

    /**
     * Name of the preferences file that holds the review day counter and the last counted day
     * string under the two keys below.
     */
    public static final String IN_APP_REVIEW_PREF = "in_app_review_pref";
    public static final String IN_APP_REVIEW_COUNTER = "in_app_review_counter";
    public static final String IN_APP_REVIEW_DATE = "in_app_review_date";

    private ReviewManager manager;
    private ReviewInfo reviewInfo;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    Button btn_emergency_call;

    /**
     * Filled on the executor thread by the Geocoder and then read inside runOnUiThread; it holds
     * at most one address because getFromLocation is asked for a single result.
     */
    List<Address> addresses;
    /**
     * Set to latitude and longitude joined by a comma each time an address lookup finishes without
     * an IOException; a fix at 40.7 and -74.0 gives "40.7,-74.0".
     */
    String latAndLong;
    private BillingClient billingClient;

    /**
     * Key in "myPref" that triggerAlert sets to false just before it opens the countdown screen.
     */
    public static String SERVICE_STOPPED = "servicestopped";
    private List skuList = new ArrayList<>();
    /**
     * Name of the file that getMessage reads, taken from Config in onCreate.
     */
    private String textMessage;

    /**
     * A single background thread, so reverse-geocoding lookups from successive location updates
     * run one at a time in arrival order and never block the main thread.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Request code for the permission prompt; onRequestPermissionsResult acts only on this code.
     */
    int PERMISSION_ALL = 1;
    /**
     * onCreate and triggerAlert request these same four permissions and hasPermissions checks
     * them. Their order fixes the index each one gets in grantResults.
     */
    String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * textView3 shows latitude and longitude and textView6 the geocoded address line; the location
     * callback updates both.
     */
    TextView textView3, textView6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_nav_drawer);

        // getCurrentLocation uses this to check that the GPS or the network provider is on before
        // it asks for a fix.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setBottomNavBar();

        // Assigned before checkSubscription because the billing callback can reach startService(),
        // which anchors its Snackbar on this view. initIds later sets drawer from the same layout
        // id for the toggle and back handling.
        drawerLayout = findViewById(R.id.drawer_layout);

        // The billing connection is asynchronous, so the premium flag it writes may arrive after
        // this onCreate and the first onResume have already read the previously stored value.
        checkSubscription();

        textMessage = Config.getMESSAGE();

        initIds();

        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.colorButton));

        // The toggle ties the toolbar's navigation button to the drawer; syncState sets the icon
        // to match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //check for permissions
        if (!hasPermissions(this, PERMISSIONS)) {
            // Asks at creation when any of the four is missing; the toast explains the prompt, and
            // the answer comes back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            Toast.makeText(this, getString(R.string.app_needs_permissions), Toast.LENGTH_LONG).show();
        }

        //location
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // The panic button runs triggerAlert, which checks contacts, location and permissions in
        // that order before the countdown screen opens.
        fab.setOnClickListener(view -> {
            triggerAlert();
        });

        // Emergency calls are premium only; a free user gets the upgrade dialog instead.
        btn_emergency_call.setOnClickListener(view -> {
            if (Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
                triggerEmergencyCall();
            } else {
                openDialog();
            }
        });

        // Runs last because it points at the fab and at two bottom-bar items, and all of these
        // must already be found.
        showCase();
    }

    private void initIds() {
        btn_emergency_call = findViewById(R.id.btn_emergency_call);
        fab = findViewById(R.id.fab_alert);

        textView3 = findViewById(R.id.textView3);
        textView6 = findViewById(R.id.textView6);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
    }

    private void setBottomNavBar() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);
        // The item at position 1, counting from 0, is disabled so it cannot be selected;
        // navListener reacts only to the message and contacts ids.
        bottomNavigationView.getMenu().getItem(1).setEnabled(false);

        // Clearing the background leaves the bar transparent.
        bottomNavigationView.setBackground(null);

        bottomNavigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorButton)));
    }


    /**
     * Returning true marks the tapped item as selected; any id other than message or contacts
     * opens nothing.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            item -> {
                switch (item.getItemId()) {
                    case R.id.message:
                        startActivity(new Intent(this, Config.class));
                        break;
                    case R.id.contacts:
                        startActivity(new Intent(this, MainActivity.class));
                        break;
                }
                return true;
            };

    /**
     * Starts up to two services: the floating bubble when the "FLOATING_BUBBLE_BTN" setting is on,
     * and the notification service for premium users. Each one starts only when Common reports
     * that it is not running.
     */
    private void startServices() {
        if (Common.getBoolFromPref(this, "SETTINGS_PREFERENCES", "FLOATING_BUBBLE_BTN")) {
            if (!Common.isMyServiceRunning(FloatingWidgetService.class, this)) {
                // From API 26, startForegroundService is used, which obliges the service to call
                // startForeground soon after it starts; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, FloatingWidgetService.class));
                } else {
                    startService(new Intent(this, FloatingWidgetService.class));
                }
            }
        }
        if (!Common.isMyServiceRunning(NotificationService.class, this)) {
            // The premium branch calls the private no-argument startService() below, which checks
            // the overlay permission before it starts the notification service.
            if (Common.getBoolFromPref(this, "myPref", Common.is_premium))
                startService();
        }
    }

    /**
     * Reads the number saved under the key "number" in the "number" preferences. An empty value
     * means no number is set, so the user is asked to add one instead of dialling.
     */
    private void triggerEmergencyCall() {
        String phoneNumber = getSharedPreferences("number", MODE_PRIVATE).getString("number", "");
        if (phoneNumber.length() > 0) {
            int permissionCheck = ContextCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                    Manifest.permission.CALL_PHONE);

            // ACTION_CALL dials without asking the user and needs CALL_PHONE, so the grant is
            // checked first; without it only a toast appears.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivityWithNavDrawer.this,
                        "Permissions for calling weren't granted.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("Calling a Phone Number", "Call failed", ex);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.emergency_call_no_number),
                    Toast.LENGTH_SHORT).show();
            openAddSOSNumberDialog();
        }
    }

    /**
     * The positive button opens SetCallKotlin, where the number is stored; cancel just dismisses
     * the dialog.
     */
    private void openAddSOSNumberDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_sos_number_title)
                .setMessage(getString((R.string.add_sos_number_message)))
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // open the screen for setting the emergency number
                        startActivity(new Intent(MainActivityWithNavDrawer.this, SetCallKotlin.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(R.drawable.ic_baseline_call_24_purple)
                .show();
    }

    /**
     * A private overload with no argument, not the same as Context.startService(Intent), which it
     * calls at its end. Without the draw-over-other-apps permission the notification service is
     * not started, and the Snackbar's Fix action opens the system screen that grants it for this
     * package.
     */
    private void startService() {
        if (!Settings.canDrawOverlays(this)) {
            Snackbar.make(drawerLayout, R.string.floating_bubble_permission, Snackbar.LENGTH_LONG)
                    .setAction(R.string.Fix, view ->
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())), 0))
                    .show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, NotificationService.class));
        } else {
            // This is the framework startService(Intent), not a recursive call to the no-argument
            // method.
            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * Checks in order: saved contacts, location switched on, then all four permissions. The first
     * failing check decides what the user sees, so with no contacts the contact dialog appears
     * even if location is also off.
     */
    private void triggerAlert() {
        appProvider.onCreate();
        List contactList = appProvider.Search();
        if (contactList != null && contactList.size() > 0) {

            if (isLocationEnabled(this)) {
                Log.d(TAG, "onCreate: location is enabled");
                if (checkForPermissionsLocationContactsCallSMS()) {
                    //if true start panic button activity
                    Common.setBoolInPref(MainActivityWithNavDrawer.this,
                            "myPref", SERVICE_STOPPED, false);
                    // SERVICE_STOPPED is set to false in "myPref" just before this, so the
                    // countdown screen opens with the flag cleared.
                    startActivity(new Intent(this, CountdownBeforeSendingAlertActivity.class));
                } else {
                    // Prompts again only when something is still missing; the toast appears either
                    // way.
                    if (!hasPermissions(this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
                    }
                    Toast.makeText(this, getString(R.string.app_needs_permissions), Toast.LENGTH_SHORT).show();
                }
            } else {
                askForLocationDialog();
            }
        } else {
            Toast.makeText(MainActivityWithNavDrawer.this, R.string.no_contacts, Toast.LENGTH_LONG).show();
            openContactDialog();
        }
    }

    /**
     * Returns true only when location, contacts, call and SMS are all granted; any one missing
     * grant gives false.
     */
    private Boolean checkForPermissionsLocationContactsCallSMS() {
        if (ActivityCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                        Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called on every resume. Missing permissions only show a toast, with no prompt; location
     * switched off opens the settings dialog; only when both checks pass does startRepeating run.
     */
    private void checkForPermissions() {
        if (!hasPermissions(this, PERMISSIONS)) {
            Toast.makeText(this, getString(R.string.app_needs_permissions_main_activity),
                    Toast.LENGTH_LONG).show();
        } else if (isLocationEnabled(this)) {
            Log.d(TAG, "onCreate: location is enabled");
            startRepeating();
        } else {
            askForLocationDialog();
        }
    }

    //ask for location to be on
    private void askForLocationDialog() {
        // The AppDialog gets its id, message and positive-button label through arguments; a
        // positive answer reaches onPositiveDialogResult, which opens the location settings.
        Toast.makeText(this, getString(R.string.LocationDisabled), Toast.LENGTH_LONG).show();
        AppDialog appDialog = new AppDialog();
        Bundle args = new Bundle();
        args.putInt("id", DELETE_DIALOG_ID);
        args.putString("message", getString(R.string.diag_message));
        args.putInt("positive_rid", R.string.diag_settings);
        appDialog.setArguments(args);
        appDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission and location checks run first and may start location updates and services;
        // then the buttons are restyled from the stored premium flag, and the review counter runs
        // last.
        checkForPermissions();
        setLockAndUnlockedBtnsForFreeAndPremiumVersion();

        counterForReview();
    }

    /**
     * Counts days, not resumes. Today's "dd-MM-yyyy" string is compared with the stored one, and
     * only a new day is stored and adds one to the counter. Three resumes on one day add 1 in
     * total, and on the eighth distinct day the counter reaches 8 and the review is requested. A
     * failed request resets nothing, so each later new day requests again.
     */
    private void counterForReview() {
        //prep for inReview Functionality
        String currentDateTimeString = new SimpleDateFormat("dd-MM-yyyy",
                Locale.getDefault()).format(new Date());
        Log.d(TAG, "counterForReview: current date is: " + currentDateTimeString);

        String lastLoginDateTimeString = getDateForShowingInAppReview(this,
                IN_APP_REVIEW_PREF, IN_APP_REVIEW_DATE);

        Log.d(TAG, "counterForReview: last date is: " + lastLoginDateTimeString);

        // startReviewFlow clears the stored date, so the first resume after a finished review
        // counts that day again and the counter goes from 0 to 1.
        if (!currentDateTimeString.equals(lastLoginDateTimeString)) {
            setDateForShowingInAppReview(this, IN_APP_REVIEW_PREF, IN_APP_REVIEW_DATE, currentDateTimeString);
            Log.d(TAG, "counterForReview: dates are different");
            int counterForReview = getCounterForShowingInAppReview(this,
                    IN_APP_REVIEW_PREF, IN_APP_REVIEW_COUNTER);
            counterForReview++;
            Log.d(TAG, "counterForReview: counterForReview: " + counterForReview);

            //set the new value
            setCounterForShowingInAppReview(this, IN_APP_REVIEW_PREF, IN_APP_REVIEW_COUNTER, counterForReview);
            //activate the in app review if count is equals/bigger than the val
            if (counterForReview >= counter) {
                activateReviewInfo();
                Log.d(TAG, "counterForReview: " + "onResume: Supposed to show the popup in here");
            }
        }
    }

    /**
     * Asks the review manager for a ReviewInfo asynchronously. On success the result is kept in
     * the field and startReviewFlow launches the review; on failure only a toast appears and the
     * counter stays at or above the threshold.
     */
    void activateReviewInfo() {
        manager = ReviewManagerFactory.create(MainActivityWithNavDrawer.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                startReviewFlow();
                Log.d(TAG, "activateReviewInfo: task: " + task.getResult().toString());
            } else {
                Toast.makeText(this, "Review failed to start", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs the manager and reviewInfo that activateReviewInfo set. When the flow completes,
     * whatever its outcome, the counter and the date are both reset, so counting starts over.
     */
    void startReviewFlow() {
        if (reviewInfo != null) {
            Task<Void> flow = manager.launchReviewFlow(MainActivityWithNavDrawer.this, reviewInfo);
            Log.d(TAG, "startReviewFlow: starts here...");
            flow.addOnCompleteListener(task -> {
                // The flow has finished. The API does not indicate whether the user
                // reviewed or not, or even whether the review dialog was shown. Thus, no
                // matter the result, we continue our app flow.
                Log.d(TAG, "startReviewFlow: was reset");
                setCounterForShowingInAppReview(MainActivityWithNavDrawer.this, IN_APP_REVIEW_PREF, IN_APP_REVIEW_COUNTER, 0);
                setDateForShowingInAppReview(MainActivityWithNavDrawer.this, IN_APP_REVIEW_PREF, IN_APP_REVIEW_DATE, "");
            });
        }
    }

    /**
     * Returns 0 when nothing is stored yet, so the first counted day makes the counter 1.
     */
    public int getCounterForShowingInAppReview(Context context, String pref_name, String key) {
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    /**
     * commit writes synchronously, so the new value is stored before anything else in the same
     * resume reads it.
     */
    public void setCounterForShowingInAppReview(Context context, String pref_name, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns the stored day string, or an empty default before any day has been counted.
     */
    public String getDateForShowingInAppReview(Context context, String pref_name, String key) {
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public void setDateForShowingInAppReview(Context context, String pref_name, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads the premium flag from "myPref" and restyles two controls: free users get the color4
     * tint on the call button and a lock icon on the drawer item; premium users get colorButton
     * and the call icon.
     */
    private void setLockAndUnlockedBtnsForFreeAndPremiumVersion() {
        Log.d(TAG, "setLockAndUnlockedBtnsForFreeAndPremiumVersion: " + Common.getBoolFromPref(this,
                "myPref", Common.is_premium));
        if (!Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
            btn_emergency_call.setBackgroundTintList(getResources().getColorStateList(R.color.color4));
        } else {
            btn_emergency_call.setBackgroundTintList(getResources().getColorStateList(R.color.colorButton));
        }

        //get method of navigation view and get the location of the item starting from 0
        //emergency call is a sub item of nav_menu
        if (!Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
            // The drawer item is found by position, so reordering the drawer menu changes which
            // item gets the lock.
            navigationView.getMenu().getItem(2).setIcon(R.drawable.ic_baseline_lock_24);
        } else {
            navigationView.getMenu().getItem(2).setIcon(R.drawable.ic_baseline_call_24_purple);
        }
    }

    /**
     * Reads the message file named by textMessage, appending a newline after every line, the last
     * included, and closes it. A missing, unreadable or empty file yields the
     * R.string.textMessageToBeSent text, because the fallback is in finally and runs after either
     * catch.
     */
    public String getMessage() {
        String sms = "";
        try (FileInputStream fis = openFileInput(textMessage);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            sms = sb.toString();
        } catch (FileNotFoundException fileNotFound) {
            fileNotFound.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {

            if (sms.length() == 0) {
                sms = getString(R.string.textMessageToBeSent);

            }
        }
        return sms;
    }

    /**
     * Stops at the first permission that is not granted. A null context or a null array skips the
     * loop and returns true, and so does an empty list.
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

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does back go to the
        // default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Location methods
    public void startRepeating() {
        // Only LOCATION_MODE_HIGH_ACCURACY goes on to location updates and services. Anything
        // lower, including the 0 returned when the setting can't be read, shows the dialog
        // instead.
        if (getLocationMode(MainActivityWithNavDrawer.this) < Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            Toast.makeText(this, R.string.location_needs_on, Toast.LENGTH_LONG).show();
            try {
                askForLocationDialog();
            } catch (Exception e) {
                Log.d(TAG, "startRepeating: " + e);
            }
        } else {
            // Location updates start before the services, and both start only in high-accuracy
            // mode.
            getCurrentLocation();
            startServices();
        }
    }

    /**
     * The lint suppression is backed by explicit ACCESS_FINE_LOCATION checks, one before the
     * last-location request and one inside the completion listener before updates are requested.
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation() {
        Log.d(TAG, "getCurrentLocation: starts");
        // With both the GPS and the network provider off, nothing is requested and no callback is
        // registered.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "getCurrentLocation: ACCESS_FINE_LOCATION permission was not granted...");
                return;
            }

            // The last-known location is never read; its completion only marks the point where
            // continuous updates are set up.
            Task<Location> lastLocationTask =
                    fusedLocationProviderClient.getLastLocation();

            lastLocationTask.addOnCompleteListener(task -> {
                Log.d(TAG, "onComplete: starts");
                // A task that completes after onPause registers nothing; onResume asks again.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }

                // Asks for high-accuracy updates every 5000 ms and never faster than that.
                locationRequest = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(5000)
                        .setFastestInterval(5000);

                // A new callback is built on every call and replaces the field, so the earlier one
                // is removed first and onPause and onDestroy only need to remove the most recent.
                if (locationCallback != null) {
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                }
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Log.d(TAG, "onLocationResult: starts");
                        location = locationResult.getLastLocation();


                        Log.d(TAG, "onLocationResult: here supposed to attach location to textviews");
                        // The callback runs on the looper passed when it was registered, which is
                        // the main thread here because task listeners run there, so the view can
                        // be updated directly.
                        textView3.setText(getString(R.string.latitude2) + location.getLatitude()
                                + "  " + getString(R.string.longitude2) + location.getLongitude());

                        executorService.execute(() -> {
                            Log.d(TAG, "run: background");
                            try {
                                // A Geocoder lookup blocks on I/O, so it runs on the executor; an
                                // IOException skips the address and latAndLong updates for this
                                // fix.
                                Geocoder geocoder = new Geocoder(MainActivityWithNavDrawer.this, Locale.getDefault());
                                addresses = geocoder.getFromLocation(location.getLatitude(),
                                        location.getLongitude(), 1);

                                //check the textviews
                                runOnUiThread(() -> {
                                    // Views and latAndLong are only touched back on the main
                                    // thread; with no address found, textView6 keeps its previous
                                    // text.
                                    if (addresses != null) {
                                        if (addresses.size() > 0) {
                                            textView6.setText(getString(R.string.address2) + " " + addresses.get(0).getAddressLine(0));
                                        }
                                    }
                                    latAndLong = location.getLatitude() + "," + location.getLongitude();
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                };

                // Checked again because the grant can be revoked between the outer check and this
                // asynchronous completion.
                if (ActivityCompat.checkSelfPermission(MainActivityWithNavDrawer.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Looper.myLooper() here is the looper of the thread that runs this listener,
                // which delivers every later location result.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest,
                        locationCallback, Looper.myLooper());
            });
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: gets called");
        if (locationCallback != null) {
            Log.d(TAG, "onDestroy: remove updates in here...");
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * Stops updates while the screen is not in front; onResume starts them again through
     * checkForPermissions.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: gets called");
        if (locationCallback != null) {
            Log.d(TAG, "onPause: remove updates in here...");
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart: starts");
        super.onRestart();
    }

    /**
     * Reads Settings.Secure.LOCATION_MODE, where 1 is sensors only, 2 battery saving and 3 high
     * accuracy. A device in battery-saving mode passes isLocationEnabled but returns 2 here, which
     * startRepeating treats as too low.
     */
    public int getLocationMode(Context context) {
        int locationMode = 0;

        try {
            Log.d(TAG, "getLocationMode: starts in try");
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and a denial is -1, so the sum equals 0 only when the first two
        // results, READ_CONTACTS and CALL_PHONE in PERMISSIONS order, are both granted: 0 + 0
        // gives 0, one denial gives -1. getCurrentLocation checks the location grant on its own.
        if (requestCode == PERMISSION_ALL && grantResults.length > 0 && (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            getCurrentLocation();
        }
    }

    /**
     * From API 28 it asks LocationManager directly. Earlier versions read LOCATION_MODE with OFF
     * as the default, so any other mode, battery saving included, counts as enabled.
     */
    public static Boolean isLocationEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This is new method provided in API 28
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            // This is Deprecated in API 28
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);

        }
    }

    @Override
    public void onPositiveDialogResult(int dialogId, Bundle args) {
        // Opens the system location settings whatever dialogId was passed; coming back triggers
        // onResume, which checks location again.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onNegativeDialogResult(int dialogId, Bundle args) {

    }

    @Override
    public void onDialogCancelled(int dialogId) {

    }

    /**
     * Each item opens one screen. Emergency call is premium gated like the button, feedback opens
     * only when some app handles mailto, and share sends plain text through a chooser. The drawer
     * closes after every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.nav_contacts: {
                startActivity(new Intent(this, MainActivity.class));
                break;
            }
            case R.id.nav_message: {
                startActivity(new Intent(this, Config.class));
                break;
            }
            case R.id.nav_countdown: {
                startActivity(new Intent(this, SettingCountdownBeforeAlertActivity.class));
                break;
            }

            case R.id.nav_emergency_call: {
                if (Common.getBoolFromPref(this, "myPref", Common.is_premium))
                    startActivity(new Intent(this, SetCallKotlin.class));
                else
                    openDialog();
                break;
            }

            case R.id.nav_purchase: {
                startActivity(new Intent(this, NewSubsScreenActivity2.class));
                break;
            }

            case R.id.nav_check_on_me: {
                startActivity(new Intent(this, ActivityCheckingOnUser.class));
                break;
            }

            case R.id.nav_card_info: {
                startActivity(new Intent(this, NotificationICEActivity.class));
                break;
            }

            case R.id.nav_feedback: {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:feedback@mail.example")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, "Panic Button app Feedback");
                // When no app matches, the tap does nothing beyond closing the drawer.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            }

            case R.id.nav_share: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=app.iggy.panicbutton2FreeVersion");
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.Share_using));
                startActivity(shareIntent);
                break;
            }

        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Left empty; the billing client built in checkSubscription registers its own empty lambda
     * listener, not this activity.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Use the "menu_settings" xml file to provide the menu items
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens SettingsFragment as a dialog; true is returned for every item, so the tap counts
        // as handled.
        if (item.getItemId() == R.id.menu_settings) {
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.show(getSupportFragmentManager(), "Settings");
        }

        return true;
    }

    /**
     * The same upgrade prompt serves the emergency call button and the drawer item; its positive
     * button opens NewSubsScreenActivity2.
     */
    public void openDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.become_premium)
                .setMessage(getString((R.string.premium_app)))
                .setPositiveButton(R.string.redirect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // start purchase activity
                        startActivity(new Intent(MainActivityWithNavDrawer.this, NewSubsScreenActivity2.class));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_baseline_shopping_cart_24_purple)
                .show();
    }

    //open a dialog for adding a contact
    public void openContactDialog() {

        // triggerAlert shows this when no contacts are saved; its positive button opens
        // MainActivity, the screen the contacts items also open.
        new AlertDialog.Builder(this)
                .setTitle(R.string.addContactsDialogTitle)
                .setMessage(getString((R.string.addContactsDialogMessage)))
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    // start MainActivity
                    startActivity(new Intent(this, MainActivity.class));
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_baseline_contacts_24)
                .show();
    }

    /**
     * Connects a billing client and, when setup reports OK, queries subscription purchases. Any
     * returned purchase stores premium as true and starts the notification service if it is not
     * running; an empty list stores false and stops that service. Other response codes leave the
     * stored flag unchanged, and a disconnect is ignored.
     */
    void checkSubscription() {
        final BillingClient finalBillingClient = BillingClient.newBuilder(MainActivityWithNavDrawer.this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                })
                .build();
        billingClient = (finalBillingClient);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    finalBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (purchasesResult, list) -> {
                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d("testOffer", list.size() + " size");
                                    int i = 0;
                                    for (int ii = 0; ii < list.size(); ii++) {
                                        Log.d(TAG, "names: " + list.get(ii).getProducts());
                                    }

                                    if (list.size() > 0) {
                                        Log.d(TAG, "onBillingSetupFinished: premium..");

                                        // Written first, so the check on the same flag just below
                                        // passes and the service starts unless Common reports it
                                        // already running.
                                        Common.setBoolInPref(MainActivityWithNavDrawer.this, "myPref", Common.is_premium, true);


                                        if (!Common.isMyServiceRunning(NotificationService.class,
                                                MainActivityWithNavDrawer.this)) {
                                            if (Common.getBoolFromPref(MainActivityWithNavDrawer.this,
                                                    "myPref", Common.is_premium)) {
                                                startService();
                                            }
                                        }

                                        // Only logs each purchase's products with a running index;
                                        // nothing here affects the flag.
                                        for (Purchase p : list) {
                                            Log.d("testOffer", String.valueOf(p.getProducts()));
                                            Log.d("testOffer", " index" + i);
                                            i++;

                                        }
                                    } else { //for non-premium users
                                        Log.d(TAG, "onBillingSetupFinished: not premium..");
                                        // A free user whose notification service is still running,
                                        // for example from an earlier premium state, has it
                                        // stopped here before the flag is stored as false.
                                        if (Common.isMyServiceRunning(NotificationService.class,
                                                MainActivityWithNavDrawer.this)) {
                                            Intent serviceIntentnot = new Intent(MainActivityWithNavDrawer.this,
                                                    NotificationService.class);
                                            stopService(serviceIntentnot);
                                        }
                                        Common.setBoolInPref(MainActivityWithNavDrawer.this,
                                                "myPref", Common.is_premium, false);
                                    }


                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Builds a three-step tutorial over the panic button, the contacts item and the message item,
     * each dismissed with OK, with the config's 100 ms delay applied to each step.
     */
    private void showCase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(100);

        // The second argument is the sequence id, which the library uses to remember that the
        // sequence has been shown so that it is shown only once.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "93");
        sequence.setConfig(config);

        sequence.addSequenceItem(fab,
                getString(R.string.btnPanicInfo), getString(android.R.string.ok));

        sequence.addSequenceItem(
                bottomNavigationView.findViewById(R.id.contacts),
                getString(R.string.btnContactsInfo), getString(android.R.string.ok));

        sequence.addSequenceItem(
                bottomNavigationView.findViewById(R.id.message),
                getString(R.string.btnMessageInfo), getString(android.R.string.ok));

        sequence.start();
    }

}
