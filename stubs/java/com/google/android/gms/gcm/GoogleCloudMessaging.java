// Plain stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google's push service; its
// library is not served by the registry and the service is not rebuilt). Written from its callers
// MainActivity and GcmBroadcastReceiver: it hands back a registration id for this install, which
// the app then sends to the push replacement itself.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The id is made on the first call and kept for the install, whatever the sender ids. */
    public synchronized String register(String... senderIds) {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }

    /** The "message_type" extra of a received push; null for an ordinary message. */
    public String getMessageType(Intent intent) {
        return intent.getStringExtra("message_type");
    }
}
