/*
 * Tests the emergency contact list and the dialogs that guard it. A fake contacts provider stands
 * in for the phone's contacts app, so picking a contact on the main contact screen stores its
 * number in AppProvider, which is read back through AppProvider.Search. The list loads off the
 * main thread, so awaitRows polls it. latestDialog and press drive the confirmation dialogs the
 * app shows before deleting a contact, before alerting with no contacts and before leaving the
 * countdown settings.
 */
package app.iggy.panicbutton2FreeVersion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class ContactsTest extends AppTestBase {

    /** The phone's contacts app: one contact with one number. */
    public static class FakeContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Every query returns the same single row whatever the URI or selection; the
            // projection the app asks for must have exactly three columns or MatrixCursor.addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7L, "Ann", "+15550100"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A fresh provider on each call, so the result reflects what is stored at that moment rather
     * than anything the activity cached.
     */
    private static List<String> search() {
        AppProvider provider = new AppProvider();
        provider.onCreate();
        return provider.Search();
    }

    /** The list is loaded off the main thread: wait for it to show the given number of rows. */
    private static void awaitRows(ListView list, int rows) throws InterruptedException {
        // Polls for at most 250 rounds of 20 ms, about five seconds, sleeping so the background
        // load can finish and then idling so its posted update reaches the list; if time runs out,
        // the assertion reports the actual count.
        for (int i = 0; i < 250 && list.getCount() != rows; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(rows, list.getCount());
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog whose show was posted to the main looper is already on
        // screen.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen; its answer arrives through the main looper. */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pickedContactIsAddedAndLongPressDeletesItAfterAsking() throws Exception {
        // Registers the fake provider under the contacts authority, so the app's contact lookups
        // after the pick reach it.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.contact_list);
        // An empty list is awaited first, so the later count of 1 can only come from the pick.
        awaitRows(list, 0);

        activity.findViewById(R.id.btn_add_contact).performClick();
        // The add button must start a pick over phone numbers for a result; the result hands back
        // a phone URI that the fake provider answers with "+15550100".
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        assertEquals(Collections.singletonList("+15550100"), search());
        awaitRows(list, 1);

        // Long press, then cancel: the contact stays; long press, then delete: it is gone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, search().size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(search().isEmpty());
        awaitRows(list, 0);
    }

    @Test
    public void alertWithoutContactsToastsAndOffersToAddThem() {
        // Pressing the alert button with no stored contacts shows a toast and a dialog whose
        // positive button opens the contact screen; the earlier started activities are cleared so
        // that only the dialog's launch is checked.
        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        activity.findViewById(R.id.fab_alert).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_contacts)));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.addContactsDialogTitle),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countdownSettingsBackAsksFirstAndLeavesOnlyOnNegative() {
        SettingCountdownBeforeAlertActivity activity =
                Robolectric.setupActivity(SettingCountdownBeforeAlertActivity.class);
        // Back opens a dialog: its positive button keeps the screen open, and only its negative
        // button finishes it.
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
