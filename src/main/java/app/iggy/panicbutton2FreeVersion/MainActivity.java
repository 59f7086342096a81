/*
 * Lists the stored emergency contacts through a CursorLoader on AppProvider, adds a contact chosen
 * with the system phone picker, and deletes one after a long press and a confirmation. Adding runs
 * picker, then onActivityResult, then a provider insert. Deleting runs long press, then AppDialog,
 * then onPositiveDialogResult, then a provider delete, with the row id carried in the dialog's
 * arguments. The list is never refreshed by hand: the provider's change notification makes the
 * loader deliver a new cursor, which onLoadFinished swaps into the adapter.
 */
package app.iggy.panicbutton2FreeVersion;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.iggy.panicbutton2FreeVersion.Common.Common;

/**
 * Emergency contacts: lists the contacts the alert goes to, adds one picked from the phone's
 * contacts and deletes one after asking.
 */
public class MainActivity extends AppCompatActivity implements AppDialog.DialogEvents,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Checked in onActivityResult so that results from other activities are ignored.
     */
    private static final int PICK_CONTACT_REQUEST = 2;
    /**
     * Extra key added to AppDialog's arguments; AppDialog passes its whole argument Bundle back,
     * so the row id reaches onPositiveDialogResult.
     */
    private static final String CONTACT_ROW_ID = "contact_row_id";

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts with no cursor until the loader supplies one. SimpleCursorAdapter needs an _id
        // column, which is why the loader projects COLUMN_ID, and it fills text1 with Name and
        // text2 with Number.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{AppProvider.COLUMN_NAME, AppProvider.COLUMN_NUMBER},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView contactList = findViewById(R.id.contact_list);
        contactList.setAdapter(adapter);
        // id is the row's _id taken from the cursor, not its list position, so it can go straight
        // into the delete URI.
        contactList.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(id);
            return true;
        });

        Button btnAddContact = findViewById(R.id.btn_add_contact);
        btnAddContact.setOnClickListener(view -> pickContact());

        // After a configuration change, initLoader reuses the existing loader with this id instead
        // of querying again.
        LoaderManager.getInstance(this).initLoader(Common.LOADER_ID, null, this);
    }

    private void pickContact() {
        // Without READ_CONTACTS the picker is not opened and the permission is requested with code
        // 1; nothing here reopens the picker after the answer, so the user presses the button
        // again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        // Picking from the Phone data URI returns a single phone-number row rather than a whole
        // contact.
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the picker gives RESULT_CANCELED, and the method stops here without
        // inserting anything.
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri contactUri = data.getData();
        try (Cursor cursor = getContentResolver().query(contactUri, new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            // An empty result also returns before anything is inserted.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // The picked values are also left in Common's static fields; only the name and number
            // are stored in the row.
            Common.contact_id = cursor.getLong(0);
            Common.contact_name = cursor.getString(1);
            Common.contact_number = cursor.getString(2);
        }
        ContentValues values = new ContentValues();
        values.put(AppProvider.COLUMN_NAME, Common.contact_name);
        values.put(AppProvider.COLUMN_NUMBER, Common.contact_number);
        // SortOrder is the current list size, for example 3 when three contacts are shown, so the
        // new contact sorts after them; after deletions values can repeat, and _id then breaks the
        // tie.
        values.put(AppProvider.COLUMN_SORT_ORDER, adapter.getCount());
        getContentResolver().insert(AppProvider.CONTENT_URI, values);
    }

    private void confirmDelete(long rowId) {
        AppDialog dialog = new AppDialog();
        Bundle args = new Bundle();
        // These literal keys equal the values of AppDialog's DIALOG_ID, DIALOG_MESSAGE,
        // DIALOG_POSITIVE_RID and DIALOG_NEGATIVE_RID.
        args.putInt("id", MainActivityWithNavDrawer.DELETE_DIALOG_ID);
        args.putString("message", getString(R.string.delete_contact_message));
        args.putInt("positive_rid", R.string.delete);
        args.putInt("negative_rid", R.string.cancel);
        args.putLong(CONTACT_ROW_ID, rowId);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onPositiveDialogResult(int dialogId, Bundle args) {
        // The id check keeps confirmations from other dialogs from deleting anything; Tasks/<id>
        // is the only URI form AppProvider.delete accepts.
        if (dialogId == MainActivityWithNavDrawer.DELETE_DIALOG_ID) {
            getContentResolver().delete(ContentUris.withAppendedId(AppProvider.CONTENT_URI,
                    args.getLong(CONTACT_ROW_ID)), null, null);
        }
    }

    /**
     * A negative answer or a cancel changes nothing; rows are deleted only on a positive result.
     */
    @Override
    public void onNegativeDialogResult(int dialogId, Bundle args) {
    }

    @Override
    public void onDialogCancelled(int dialogId) {
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Same ordering as AppProvider.Search(), so this list shows contacts in the order the
        // alert texts them.
        return new CursorLoader(this, AppProvider.CONTENT_URI,
                new String[]{AppProvider.COLUMN_ID, AppProvider.COLUMN_NAME, AppProvider.COLUMN_NUMBER},
                null, null, AppProvider.COLUMN_SORT_ORDER + ", " + AppProvider.COLUMN_ID);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the list never reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
