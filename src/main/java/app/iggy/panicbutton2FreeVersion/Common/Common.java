package app.iggy.panicbutton2FreeVersion.Common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared constants, preference keys and process-wide mutable state, plus helpers for service
 * checks and boolean preferences.
 */
public class Common {

    /**
     * Loader - ID
     */

    public static final int LOADER_ID = 0;

    /**
     * SharedPreferences - Keys
     */

    /**
     * First time opening the app
     */

    public static final String FIRST_TIME_OPENING_APP = "FIRST_TIME_OPENING_APP";
    public static final String FIRST_TIME_OPENING_APP_KEY = "FIRST_TIME_OPENING_APP_KEY";

    public static final String SHARED_DONOR_BOOLEAN = "SHARED_DONOR_BOOLEAN";


    /**
     * In app purchases (subscriptions)
     */

    public static String is_premium = "premium";
    public static int step;
    public static int stepSubs;
    public static String sku_one_month = "sku_one_month";
    public static String sku_six_months = "sku_six_months";
    public static String sku_one_year = "sku_one_year";

    /**
     * Send an alert by the press of a volume button
     */

    public static final String ALERT_WITH_VOLUME_KEYS = "alert_volume_keys";
    public static final String ALERT_WITH_VOLUME_KEYS_BOOLEAN = "alert_volume_keys_boolean";

    /**
     * Showcasing Main Activity for the first time
     */

    public static final String FIRST_TIME_SHOWCASE_PREF = "first_time_showcase_pref";
    public static final String FIRST_TIME_SHOWCASE_MAIN_ACTIVITY = "first_time_showcase_main_activity";

    /**
     * Contact and id of emergency contact
     */

    public static long contact_id;
    /**
     * Defaults to empty strings, so reads before any assignment yield "" rather than null. These
     * static fields are shared by everything in the process.
     */
    public static String contact = "";
    public static String contact_number = "";
    public static String contact_name = "";

    /**
     * Medical Information
     */

    public static final String PAPER_FULL_NAME = "PAPER_FULL_NAME";
    public static final String PAPER_BLOOD_TYPE = "PAPER_BLOOD_TYPE";
    public static final String PAPER_ALLERGIES = "PAPER_ALLERGIES";
    public static final String PAPER_BIRTHDAY = "PAPER_BIRTHDAY";
    public static final String PAPER_CONTACT_1_NAME = "PAPER_CONTACT_1_NAME";
    public static final String PAPER_CONTACT_1_NUMBER = "PAPER_CONTACT_1_NUMBER";
    public static final String PAPER_CONTACT_2_NAME = "PAPER_CONTACT_2_NAME";
    public static final String PAPER_CONTACT_2_NUMBER = "PAPER_CONTACT_2_NUMBER";
    public static final String PAPER_CONTACT_3_NAME = "PAPER_CONTACT_3_NAME";
    public static final String PAPER_CONTACT_3_NUMBER = "PAPER_CONTACT_3_NUMBER";

    /**
     * Check whether a service is running, using the service's class
     * @return returns true if running
     */

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no cap on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name, so a different class with the same simple
            // name does not count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param context the context which needs the SharedPreferences
     * @param sharedPrefName name of SharedPreferences
     * @param key where from the value will be returned
     * @return a boolean
     */

    public static Boolean getBoolFromPref(Context context, String sharedPrefName, String key) {
        SharedPreferences readPrefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // A key that was never written reads as false.
        return readPrefs.getBoolean(key, false);

    }

    /**
     *
     * @param context the context which needs the SharedPreferences
     * @param sharedPrefName name of SharedPreferences
     * @param key where the value will be stored
     * @param bool the value to store
     */

    public static void setBoolInPref(Context context, String sharedPrefName, String key, Boolean bool) {
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // putBoolean takes a primitive, so a null bool throws NullPointerException on unboxing.
        editor.putBoolean(key, bool);
        // commit writes synchronously and blocks until the value is on disk, unlike apply.
        editor.commit();

    }
}
