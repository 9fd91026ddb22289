/*
 * Receives the share broadcast, reloads the shared preferences into the static fields, stores the
 * context, and writes the value of every intent extra to the debug log, tagged with the class's
 * simple name.
 */
package com.dalvenex.dealbunny.android.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

/**
 Empfängt den Share Broadcast und schreibt die Extras ins Log.
 */

public class ShareBroadcastReceiver extends BroadcastReceiver {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    Context ctx;

    private NotificationManager mNotificationManager;
    public int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Restore state
        prefs = context.getSharedPreferences("com.opngo.dealbunny.android", Context.MODE_PRIVATE);
        editor = prefs.edit();

        ctx = context;

        Set<String> keys = intent.getExtras().keySet();
        for(String key : keys) {
            // Only the values are logged, each prefixed with a space; the keys themselves are not
            // written.
            Log.d(getClass().getSimpleName(), " " + intent.getExtras().get(key));
         }
    }
}
