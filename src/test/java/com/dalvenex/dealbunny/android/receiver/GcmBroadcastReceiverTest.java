/*
 * Sends push intents to the app's receiver as broadcasts and checks the notification it posts
 * under id 1. One test checks the notification's title and text and that its content intent ends
 * at MainActivity. The other turns push off, then sets one night-time window around the current
 * time and another that starts later, and expects only the last push to be shown. The settings go
 * to the same shared preferences file the app reads.
 */
package com.dalvenex.dealbunny.android.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.fragments.SettingsFragment;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One editor serves the whole test. Values put on it reach the preferences only at commit, so
     * the puts made in the night-time test are committed by nightTime's commit.
     */
    private final SharedPreferences.Editor settings =
            app.getSharedPreferences("com.opngo.dealbunny.android", Context.MODE_PRIVATE).edit();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void aPushShowsANotificationThatOpensTheApp() {
        push("Neuer Deal: Kopfhörer für 79 €");

        // Id 1 is where the receiver posts its notification, and every check in this class reads
        // that id.
        Notification shown = notifications.getNotification(1);
        assertEquals("Dealbunny", shadowOf(shown).getContentTitle());
        assertEquals("Neuer Deal: Kopfhörer für 79 €", shadowOf(shown).getContentText());
        // The last of the pending intent's saved intents is the activity that actually opens.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void noNotificationWhilePushIsOffOrInTheNightTime() {
        settings.putBoolean(SettingsFragment.KEY_PUSH, false).commit();
        push("aus");
        assertNull(notifications.getNotification(1));

        DateTime now = DateTime.now();
        settings.putBoolean(SettingsFragment.KEY_PUSH, true).putBoolean(SettingsFragment.KEY_PUSH_NIGHTTIME, true);
        // A window from one hour before now to one hour after contains the current time, so this
        // push is held back.
        nightTime(now.minusHours(1), now.plusHours(1));
        push("nachts");
        assertNull(notifications.getNotification(1));

        // A window that starts one hour from now does not contain the current time, so this push
        // is shown.
        nightTime(now.plusHours(1), now.plusHours(2));
        push("tagsüber");
        assertEquals("tagsüber", shadowOf(notifications.getNotification(1)).getContentText());
    }

    private void nightTime(DateTime from, DateTime to) {
        // The hour and minute of each end are stored as separate ints under their own keys.
        settings.putInt(SettingsFragment.KEY_PUSH_NIGHTTIME_FROM_HOUR, from.getHourOfDay())
                .putInt(SettingsFragment.KEY_PUSH_NIGHTTIME_FROM_MINUTES, from.getMinuteOfHour())
                .putInt(SettingsFragment.KEY_PUSH_NIGHTTIME_TO_HOUR, to.getHourOfDay())
                .putInt(SettingsFragment.KEY_PUSH_NIGHTTIME_TO_MINUTES, to.getMinuteOfHour()).commit();
    }

    /** Sends a push as the push service delivers it to the app's manifest receiver. */
    private void push(String payload) {
        // The action and the package category are the ones a push delivery carries, so the
        // manifest receiver picks up the broadcast.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.putExtra("payload", payload);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }
}
