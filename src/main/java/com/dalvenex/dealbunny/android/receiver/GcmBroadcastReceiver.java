/*
 * Receives push broadcasts from Google Cloud Messaging and turns each one into a system
 * notification carrying the message's "payload" text. onReceive reloads the shared preferences
 * into the static fields and stores the context in ctx. It then filters out send-error and deleted
 * messages and checks the user's push settings before calling sendNotification, which depends on
 * ctx and prefs having been set first. The notification opens MainActivity through a back stack,
 * plays the default sound unless disabled, and on Android O and later is posted to a channel that
 * is registered just before posting.
 */
package com.dalvenex.dealbunny.android.receiver;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.fragments.SettingsFragment;

/**
 Hier wird eine Push Message gesendet
 */

public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every onReceive from the same private preference file; sendNotification reads
     * it to decide whether to add sound.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    /**
     * Set in onReceive before sendNotification runs; sendNotification builds everything from this
     * context.
     */
    Context ctx;

    private NotificationManager mNotificationManager;
    /**
     * Used both as the notification id and as the request code of the content PendingIntent;
     * because it is fixed, each new push replaces the notification already shown.
     */
    public int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent i) {

        // Restore state
        prefs = context.getSharedPreferences("com.opngo.dealbunny.android", Context.MODE_PRIVATE);
        editor = prefs.edit();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        String messageType = gcm.getMessageType(i);

        // Only send-error and deleted messages are dropped; any other message type is treated as a
        // deal message and shown.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            // getStringExtra returns null when the extra is absent, in which case the notification
            // is posted without body text.
            String message = i.getStringExtra("payload");
            if (isPushEnabled(prefs)) {
                sendNotification(message);
            }
        }
        // Reports RESULT_OK to the broadcast sender; any exception from this call is swallowed so
        // the receiver still finishes normally.
        try {
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
        }
    }

    /**
     * True only when the push setting is on (a missing key counts as on) and
     * SettingsFragment.isNightTime reports that it is not night time.
     */
    private boolean isPushEnabled(SharedPreferences prefs) {
        if(prefs.getBoolean("EINSTELLUNGEN_PUSH", true)) {
            return !SettingsFragment.isNightTime(prefs);
        }
        else return false;
    }

    private void sendNotification(String posttitle) {

        // Erstellen der Notification
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), 0);

        // Sound
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Notification senden
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setContentTitle("Dealbunny")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(posttitle))
                .setContentText(posttitle)
                .setAutoCancel(true);

        // Sound is added unless the sound setting is explicitly false; a missing key counts as on.
        if (prefs != null && prefs.getBoolean("EINSTELLUNGEN_PUSH_SOUND", true)) {
            mBuilder = mBuilder.setSound(alarmSound);
        }

        // Before Lollipop the launcher icon is used; from Lollipop on, a separate notification
        // icon is used and tinted with the red colour resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_notification).setColor(ctx.getResources().getColor(R.color.red));
        }
        //Intent speichern
        Intent intent = new Intent(ctx, MainActivity.class);

        // Create the stack builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

        //Add all that's necessary for navigation
        stackBuilder.addParentStack(MainActivity.class);
        // Push the intent
        stackBuilder.addNextIntent(intent);

        // Push the pending intent to the notification builder
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT));

        // Mitteillung rausgeben
        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must equal the id of the channel registered below, or the notification
        // would target a channel that does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.dalvenex.dealbunny.android";
            mBuilder.setChannelId(channelId);
        }

        // Registering runs before every notify; creating a channel whose id already exists is
        // allowed, so this only ensures the channel is there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.dalvenex.dealbunny.android";
            // Create the NotificationChannel
            String name = "dealbunny";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Register channel with system
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // Posting with the fixed NOTIFICATION_ID replaces any earlier push notification instead of
        // stacking a new one.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
