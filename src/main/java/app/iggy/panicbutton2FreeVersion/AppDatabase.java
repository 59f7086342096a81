/*
 * Opens the app's single SQLite file through one lazily created helper shared by the whole
 * process. getInstance builds the helper on its first call and returns that same object to later
 * calls, whatever context they pass. SQLite runs onCreate, which makes the Tasks table, only when
 * the file does not yet exist and the database is first opened.
 */
package app.iggy.panicbutton2FreeVersion;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDatabase extends SQLiteOpenHelper {
    private static final String TAG = "AppDatabase";

    public static final String DATABASE_NAME = "PanicButtonAppDB.db";
    public static final int DATABASE_VERSION = 1;

    private static AppDatabase instance = null;

    private AppDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "AppDatabase: constructor");
    }

    static AppDatabase getInstance(Context context){
       //use this method to get access to the database (because we only want one - follows 'Singleton' design pattern)
        if (instance == null){
            Log.d(TAG, "getInstance: creating new instance");
            instance = new AppDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: starts");
        String sSQL;
        // Because _id is INTEGER PRIMARY KEY, it is SQLite's row id, so an insert without _id gets
        // the next number; rows without a Name are rejected.
        sSQL = "CREATE TABLE Tasks (" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "Name TEXT NOT NULL, " +
                "Number TEXT, " +
                "SortOrder INTEGER);";
        Log.d(TAG, sSQL);
        db.execSQL(sSQL);
        Log.d(TAG, "onCreate: ends");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
