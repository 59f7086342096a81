/*
 * Exposes AppDatabase's Tasks table through a content URI for the contact list screen, and through
 * Search() for code that holds an instance directly. The UriMatcher admits only the table URI for
 * query and insert, and only the table/id form for delete, while update always throws. Insert and
 * delete both notify observers of CONTENT_URI, and query registers its cursor on the requested
 * URI, so a loader on the table URI reloads after each change. onCreate must run before any other
 * method, because it sets the database helper that all of them use.
 */
package app.iggy.panicbutton2FreeVersion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider over AppDatabase's Tasks table, which holds the emergency contacts (_id, Name, Number,
 * SortOrder). Search() lists the numbers that the alert goes to.
 */
public class AppProvider extends ContentProvider {

    /**
     * Must equal the authority the provider is registered under, or resolver calls with
     * CONTENT_URI reach no provider.
     */
    public static final String CONTENT_AUTHORITY = "app.iggy.panicbutton2FreeVersion.provider";
    public static final String TABLE_NAME = "Tasks";
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_NUMBER = "Number";
    public static final String COLUMN_SORT_ORDER = "SortOrder";

    /**
     * Codes returned by sUriMatcher; an unmatched URI yields NO_MATCH (-1), which query, insert
     * and delete reject.
     */
    private static final int TASKS = 100;
    private static final int TASKS_ID = 101;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(CONTENT_AUTHORITY, TABLE_NAME, TASKS);
        // "#" matches only a numeric segment, so Tasks/abc gives NO_MATCH rather than TASKS_ID.
        sUriMatcher.addURI(CONTENT_AUTHORITY, TABLE_NAME + "/#", TASKS_ID);
    }

    private AppDatabase mOpenHelper;

    /**
     * Also called directly on a bare "new AppProvider()", which has no context of its own: it
     * then shares the database that the registered provider opened when the app started.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = AppDatabase.getInstance(getContext());
        return true;
    }

    /**
     * One number for each stored contact, in the order they were added.
     */
    public List<String> Search() {
        // Rows are sorted by SortOrder, with ties broken by _id; an empty table yields an empty
        // list, not null, and try-with-resources closes the cursor.
        List<String> numbers = new ArrayList<>();
        try (Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME,
                new String[]{COLUMN_NUMBER}, null, null, null, null, COLUMN_SORT_ORDER + ", " + COLUMN_ID)) {
            while (cursor.moveToNext()) {
                // Index 0 is Number, the only projected column; a row whose Number is NULL adds
                // null to the list.
                numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Only the whole-table URI can be queried; a Tasks/id URI throws here, so reading a single
        // row needs a selection instead.
        if (sUriMatcher.match(uri) != TASKS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so the notifyChange calls in insert and delete mark it
        // stale and a CursorLoader reloads.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (sUriMatcher.match(uri) != TASKS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The returned URI ends in the new row id; SQLiteDatabase.insert gives -1 when the row
        // could not be inserted, and that value is appended as it is.
        long id = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (sUriMatcher.match(uri) != TASKS_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The id comes from the URI's last segment, and selection and selectionArgs are ignored;
        // count is 0 when no row has that id.
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))});
        notifyChange();
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // Every update call throws, so a contact is changed by deleting it and inserting it again.
        throw new UnsupportedOperationException("Contacts are added and deleted, not edited");
    }

    private void notifyChange() {
        // Notifies CONTENT_URI even after a single-row delete, so observers of the table URI, such
        // as the contacts loader, reload.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
