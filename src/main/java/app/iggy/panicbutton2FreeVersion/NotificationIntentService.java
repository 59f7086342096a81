/*
 * Rebuilds a persistent medical-info notification with id 35 whenever one of its three navigation
 * buttons is tapped. onHandleIntent maps the intent action "left", "middle" or "right" to a page
 * builder and posts it to the main looper. Each builder inflates its own expanded layout and fills
 * it from Paper storage; the "left" page also reads one SharedPreferences flag. It then rewires
 * the three buttons back to this service and reposts under the same id, replacing the previous
 * page. The builder, manager and expanded view are kept in public static fields that every rebuild
 * overwrites.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.iggy.panicbutton2FreeVersion.Service.Call1Service;
import app.iggy.panicbutton2FreeVersion.Service.Call2Service;
import app.iggy.panicbutton2FreeVersion.Service.Call3Service;

import io.paperdb.Paper;

/**
 * As an IntentService, the platform queues incoming intents and hands them to onHandleIntent one
 * at a time on a background worker thread.
 */
public class NotificationIntentService extends IntentService {

    /**
     * The tag is exactly 23 characters, the tag length limit that older Android releases enforce
     * for logging.
     */
    private static final String TAG = "NotificationIntentServi";

    /**
     * The string passed to the superclass names the worker thread that IntentService creates.
     */
    public NotificationIntentService() {
        super("notificationIntentService");
    }

    /**
     * Replaced by each page builder, so this holds the builder for the page most recently posted.
     */
    public static NotificationCompat.Builder notification35;
    /**
     * Reassigned from getSystemService on every rebuild rather than cached once.
     */
    public static NotificationManager notificationManager35;
    /**
     * Holds the expanded layout of the last page built, which is the contacts, allergies or
     * general-info layout depending on the last action handled.
     */
    public static RemoteViews expandedView;

    /**
     * Shared by all three pages, so paging between them never changes the title or text.
     */
    private final String NOTIFICATION_TITLE = "Medical Info";
    private final String CONTENT_TEXT = "Medical information content";


    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the three actions that the button intents below set are handled; any other non-null
        // action falls through the switch and nothing is rebuilt.
        String action = intent.getAction();
        switch (action) {
            case "right":
                // The builder runs later on the main thread, after onHandleIntent has already
                // returned on the worker thread.
                new Handler(Looper.getMainLooper()).post(this::changeInfoAllergies);

                break;
            case "middle":
                new Handler(Looper.getMainLooper()).post(this::changeInfoContacts);

                break;
            case "left":
                new Handler(Looper.getMainLooper()).post(this::changeInfo);

                break;
        }
    }

    /**
     * Builds the "left" page with name, birthday, donor flag and blood type. Any field whose
     * stored value is missing or empty keeps whatever text the layout defines.
     */
    private void changeInfo() {
        Log.d(TAG, "changeInfo: gets called here");
        expandedView = new RemoteViews(getPackageName(), R.layout.view_expanded_notification);

        // A value is shown only if the read is non-null and its toString is non-empty; each check
        // reads the key again instead of reusing one result.
        if (Paper.book().read("PAPER_FULL_NAME") != null && Paper.book().read("PAPER_FULL_NAME").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_full_name, Paper.book().read("PAPER_FULL_NAME"));
        }

        if (Paper.book().read("PAPER_BIRTHDAY") != null && Paper.book().read("PAPER_BIRTHDAY").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_birthday, Paper.book().read("PAPER_BIRTHDAY"));
        }

        // Reads the flag from the private preferences file "myPref"; a missing key yields false,
        // so the page shows "no".
        if (getBoolFromPref(this, "myPref", "SHARED_DONOR_BOOLEAN")) {
            expandedView.setTextViewText(R.id.txt_donor, getString(R.string.yes));
        } else {
            expandedView.setTextViewText(R.id.txt_donor, getString(R.string.no));
        }

        if (Paper.book().read("PAPER_BLOOD_TYPE") != null && Paper.book().read("PAPER_BLOOD_TYPE").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_blood_type, Paper.book().read("PAPER_BLOOD_TYPE"));
        }

        //setup maximized notification
        Intent left_intent = new Intent(this, NotificationIntentService.class);
        left_intent.setAction("left");
        // Left and middle both use request code 0, yet they stay separate PendingIntents because
        // Intent.filterEquals compares actions, and "left" differs from "middle".
        // FLAG_UPDATE_CURRENT then only refreshes the matching one. FLAG_IMMUTABLE gives the
        // explicit mutability choice that Android 12 and later require.
        expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getService(NotificationIntentService.this, 0, left_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));


        Intent middle_intent = new Intent(this, NotificationIntentService.class);
        middle_intent.setAction("middle");
        expandedView.setOnClickPendingIntent(R.id.middle_button, PendingIntent.getService(NotificationIntentService.this, 0, middle_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        Intent right_intent = new Intent(this, NotificationIntentService.class);
        right_intent.setAction("right");
        // Request code 1 is not needed to keep this distinct, since the "right" action already
        // sets it apart from the other two.
        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getService(NotificationIntentService.this, 1, right_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        //setup minimized notification
        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.view_collapsed_notification);


        // On Android 8.0 and later this is only displayed if a channel with this id exists.
        // Auto-cancel is off so a tap does not dismiss it, and silent suppresses sound on every
        // page switch.
        notification35 = new NotificationCompat.Builder(this, "exampleServiceChannel35")
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(CONTENT_TEXT)
                .setAutoCancel(false)
                .setSilent(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        notificationManager35 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 35 replaces the notification already shown rather than adding a second one.
        notificationManager35.notify(35, notification35.build());


    }

    /**
     * Builds the "middle" page listing up to three contacts, each with a name, a number and a call
     * button.
     */
    private void changeInfoContacts() {
        Log.d(TAG, "changeInfoContacts: gets called here");
        expandedView = new RemoteViews(getPackageName(), R.layout.view_expanded_notification_contacts);

        if (Paper.book().read("PAPER_CONTACT_1_NAME") != null && Paper.book().read("PAPER_CONTACT_1_NAME").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_1_name, Paper.book().read("PAPER_CONTACT_1_NAME"));
        }

        if (Paper.book().read("PAPER_CONTACT_2_NAME") != null && Paper.book().read("PAPER_CONTACT_2_NAME").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_2_name, Paper.book().read("PAPER_CONTACT_2_NAME"));
        }

        if (Paper.book().read("PAPER_CONTACT_3_NAME") != null && Paper.book().read("PAPER_CONTACT_3_NAME").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_3_name, Paper.book().read("PAPER_CONTACT_3_NAME"));
        }

        // The call button is wired only when a number is stored; otherwise tapping it triggers no
        // PendingIntent set here.
        if (Paper.book().read("PAPER_CONTACT_1_NUMBER") != null && Paper.book().read("PAPER_CONTACT_1_NUMBER").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_1_number, Paper.book().read("PAPER_CONTACT_1_NUMBER"));

            Intent call_contact_1 = new Intent(this, Call1Service.class);
            // All three call intents share request code 0 and carry no action, but they target
            // different service classes, so filterEquals keeps them apart.
            expandedView.setOnClickPendingIntent(R.id.contact1_call, PendingIntent.getService(this, 0, call_contact_1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (Paper.book().read("PAPER_CONTACT_2_NUMBER") != null && Paper.book().read("PAPER_CONTACT_2_NUMBER").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_2_number, Paper.book().read("PAPER_CONTACT_2_NUMBER"));

            Intent call_contact_2 = new Intent(this, Call2Service.class);
            expandedView.setOnClickPendingIntent(R.id.contact2_call, PendingIntent.getService(this, 0, call_contact_2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (Paper.book().read("PAPER_CONTACT_3_NUMBER") != null && Paper.book().read("PAPER_CONTACT_3_NUMBER").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_contact_3_number, Paper.book().read("PAPER_CONTACT_3_NUMBER"));

            Intent call_contact_3 = new Intent(this, Call3Service.class);
            expandedView.setOnClickPendingIntent(R.id.contact3_call, PendingIntent.getService(this, 0, call_contact_3, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // True if any of the six name or number values is non-empty. In that case only rows with
        // neither a name nor a number are hidden. For example, if only contact 2 has a number,
        // rows 1 and 3 are hidden. Row 2 then shows the number, and its name keeps the layout
        // text.
        if ((Paper.book().read("PAPER_CONTACT_1_NAME") != null && Paper.book().read("PAPER_CONTACT_1_NAME").toString().length() != 0)
                || (Paper.book().read("PAPER_CONTACT_1_NUMBER") != null && Paper.book().read("PAPER_CONTACT_1_NUMBER").toString().length() != 0)
                || (Paper.book().read("PAPER_CONTACT_2_NAME") != null && Paper.book().read("PAPER_CONTACT_2_NAME").toString().length() != 0)
                || (Paper.book().read("PAPER_CONTACT_2_NUMBER") != null && Paper.book().read("PAPER_CONTACT_2_NUMBER").toString().length() != 0)
                || (Paper.book().read("PAPER_CONTACT_3_NAME") != null && Paper.book().read("PAPER_CONTACT_3_NAME").toString().length() != 0)
                || (Paper.book().read("PAPER_CONTACT_3_NUMBER") != null && Paper.book().read("PAPER_CONTACT_3_NUMBER").toString().length() != 0)) {


            // A row is hidden only when both its name and number are null or empty; a name without
            // a number stays visible with its call button unwired.
            if ((Paper.book().read("PAPER_CONTACT_1_NAME") == null || Paper.book().read("PAPER_CONTACT_1_NAME").toString().length() == 0) && (Paper.book().read("PAPER_CONTACT_1_NUMBER") == null || Paper.book().read("PAPER_CONTACT_1_NUMBER").toString().length() == 0)) {
                expandedView.setViewVisibility(R.id.txt_contact_1_name, View.GONE);
                expandedView.setViewVisibility(R.id.txt_contact_1_number, View.GONE);
                expandedView.setViewVisibility(R.id.contact1_call, View.GONE);
            }

            if ((Paper.book().read("PAPER_CONTACT_2_NAME") == null || Paper.book().read("PAPER_CONTACT_2_NAME").toString().length() == 0) && (Paper.book().read("PAPER_CONTACT_2_NUMBER") == null || Paper.book().read("PAPER_CONTACT_2_NUMBER").toString().length() == 0)) {
                expandedView.setViewVisibility(R.id.txt_contact_2_name, View.GONE);
                expandedView.setViewVisibility(R.id.txt_contact_2_number, View.GONE);
                expandedView.setViewVisibility(R.id.contact2_call, View.GONE);
            }

            if ((Paper.book().read("PAPER_CONTACT_3_NAME") == null || Paper.book().read("PAPER_CONTACT_3_NAME").toString().length() == 0) && (Paper.book().read("PAPER_CONTACT_3_NUMBER") == null || Paper.book().read("PAPER_CONTACT_3_NUMBER").toString().length() == 0)) {
                expandedView.setViewVisibility(R.id.txt_contact_3_name, View.GONE);
                expandedView.setViewVisibility(R.id.txt_contact_3_number, View.GONE);
                expandedView.setViewVisibility(R.id.contact3_call, View.GONE);
            }

        } else {
            // With no contact data at all, the contact 1 name view is reused to show the
            // R.string.empty text, and it is the only contact view left visible.
            expandedView.setTextViewText(R.id.txt_contact_1_name, getString(R.string.empty));

            expandedView.setViewVisibility(R.id.txt_contact_1_number, View.GONE);
            expandedView.setViewVisibility(R.id.contact1_call, View.GONE);

            expandedView.setViewVisibility(R.id.txt_contact_2_name, View.GONE);
            expandedView.setViewVisibility(R.id.txt_contact_2_number, View.GONE);
            expandedView.setViewVisibility(R.id.contact2_call, View.GONE);

            expandedView.setViewVisibility(R.id.txt_contact_3_name, View.GONE);
            expandedView.setViewVisibility(R.id.txt_contact_3_number, View.GONE);
            expandedView.setViewVisibility(R.id.contact3_call, View.GONE);
        }


        //setup maximized notification
        Intent left_intent = new Intent(this, NotificationIntentService.class);
        left_intent.setAction("left");
        expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getService(NotificationIntentService.this, 0, left_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        Intent middle_intent = new Intent(this, NotificationIntentService.class);
        middle_intent.setAction("middle");
        expandedView.setOnClickPendingIntent(R.id.middle_button, PendingIntent.getService(NotificationIntentService.this, 0, middle_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        Intent right_intent = new Intent(this, NotificationIntentService.class);
        right_intent.setAction("right");
        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getService(NotificationIntentService.this, 1, right_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        //setup minimized notification
        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.view_collapsed_notification);

        notification35 = new NotificationCompat.Builder(this, "exampleServiceChannel35")
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(CONTENT_TEXT)
                .setAutoCancel(false)
                .setSilent(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        notificationManager35 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager35.notify(35, notification35.build());


    }

    /**
     * Builds the "right" page holding only the allergies text, with the same button wiring and
     * notification settings as the other two pages.
     */
    private void changeInfoAllergies() {
        Log.d(TAG, "changeInfoAllergies: gets called here");
        expandedView = new RemoteViews(getPackageName(), R.layout.view_expanded_notification_allergies);

        // If allergies are missing or empty, the layout's own text for txt_allergies stays in
        // place.
        if (Paper.book().read("PAPER_ALLERGIES") != null && Paper.book().read("PAPER_ALLERGIES").toString().length() > 0) {
            expandedView.setTextViewText(R.id.txt_allergies, Paper.book().read("PAPER_ALLERGIES"));
        }


        //setup maximized notification
        Intent left_intent = new Intent(this, NotificationIntentService.class);
        left_intent.setAction("left");
        expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getService(NotificationIntentService.this, 0, left_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        Intent middle_intent = new Intent(this, NotificationIntentService.class);
        middle_intent.setAction("middle");
        expandedView.setOnClickPendingIntent(R.id.middle_button, PendingIntent.getService(NotificationIntentService.this, 0, middle_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        Intent right_intent = new Intent(this, NotificationIntentService.class);
        right_intent.setAction("right");
        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getService(NotificationIntentService.this, 1, right_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        //setup minimized notification
        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.view_collapsed_notification);


        notification35 = new NotificationCompat.Builder(this, "exampleServiceChannel35")
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(CONTENT_TEXT)
                .setAutoCancel(false)
                .setSilent(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        notificationManager35 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under id 35 again swaps the allergies page in over whichever page was shown
        // before.
        notificationManager35.notify(35, notification35.build());


    }

    /**
     * Reads the named preferences file in private mode. It returns the stored boolean for the key,
     * boxed, and false when the key is absent.
     */
    public Boolean getBoolFromPref(Context context, String sharedPrefsName, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false); // false when the key is missing
    }


}
