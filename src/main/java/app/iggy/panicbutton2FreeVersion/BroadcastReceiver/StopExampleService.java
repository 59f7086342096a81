/*
 * Marks the service as stopped in the myPref preferences and then stops ExampleService, so code
 * reading the SERVICE_STOPPED key finds true once the stop has been requested. The two helpers
 * read and write a single boolean in a private preferences file.
 */
package app.iggy.panicbutton2FreeVersion.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.iggy.panicbutton2FreeVersion.MainActivityWithNavDrawer;
import app.iggy.panicbutton2FreeVersion.Service.ExampleService;

public class StopExampleService extends BroadcastReceiver {
    private static final String TAG = "StopExampleService";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is written before stopService, and commit writes it synchronously, so the log
        // line below reads back the stored true.
        setBoolInPref(context, "myPref", MainActivityWithNavDrawer.SERVICE_STOPPED, true);
        Log.d(TAG, "onReceive: gets called..." + getBoolFromPref(context, "myPref", MainActivityWithNavDrawer.SERVICE_STOPPED));

        Intent intent_exampleService = new Intent(context, ExampleService.class);
        context.stopService(intent_exampleService);
    }

    public void setBoolInPref(Context context, String prefName, String key, Boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit blocks until the value is on disk and returns whether the write succeeded; that
        // result is not checked here.
        editor.commit();
    }

    public Boolean getBoolFromPref(Context context, String prefName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Returns false when the key has never been set.
        return prefs.getBoolean(key, false);
    }
}
