/*
 * Sends an explicit broadcast with a shared text to ShareBroadcastReceiver and checks that some
 * log entry under its tag contains that text.
 */
package com.dalvenex.dealbunny.android.receiver;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareBroadcastReceiverTest {

    @Test
    public void logsTheValuesOfTheShareExtras() {
        // The intent names the receiver class, so it is delivered without any action filter.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareBroadcastReceiver.class);
        intent.putExtra(Intent.EXTRA_TEXT, "http://short-links.example/abc");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the queued broadcast.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareBroadcastReceiver")) {
            // The or-assignment means any one matching entry is enough, whatever its position
            // among the tag's entries.
            logged |= item.msg.contains("http://short-links.example/abc");
        }
        assertTrue(logged);
    }
}
