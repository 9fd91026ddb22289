/*
 * Checks the tracking session sent at app start, and its repeat limit, against the live tracking
 * service. The first start must store a server date. After the send delay, the answer's delay and
 * the hashed device id must be stored, with the service reporting exactly one session for that id.
 * A second start must leave the stored server date unchanged.
 */
package com.dalvenex.apptrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OPAppTrackTest {

    @Test
    public void theStartSendsASessionAndTheNextStartWaitsForTheServersDelay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final SharedPreferences settings = app.getSharedPreferences(OPSettings.PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences apiPrefs = app.getSharedPreferences("WpAPIClient", Context.MODE_PRIVATE);
        ActivityController<MainActivity> controller = TestUtil.startApp();
        long sessionStart = settings.getLong("lastServerDate", 0);
        assertTrue(sessionStart > 0);

        // Sent after the start delay; the tracking service answers with the delay until the next one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Waits until both the delay from the answer and the device id are stored, as signs that
        // the send has finished.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.contains("opa_delay") && apiPrefs.contains("device_id");
            }
        });
        assertEquals(3600, settings.getInt("opa_delay", 0));
        // The stored device id must be the MD5 hash of the advertising id, the same value the
        // session query below uses.
        String hashedId = OPUtils.md5(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        assertEquals(hashedId, apiPrefs.getString("device_id", null));
        InputStream in = new URL("http://analytics.tracker.example/api/sessions?advertising_identifier=" + hashedId).openStream();
        // The \\A delimiter makes next() read the whole answer as one token.
        JSONObject sessions = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        assertEquals(1, sessions.getJSONArray("sessions").length());
        controller.pause().stop().destroy();

        controller = TestUtil.startApp();
        // An unchanged date shows that the second start, within the 3600 second delay, sent no new
        // session.
        assertEquals(sessionStart, settings.getLong("lastServerDate", 0));
        controller.pause().stop().destroy();
    }
}
