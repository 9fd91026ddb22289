package com.dalvenex.apptrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OPAppTrackTest.ShadowAdvertisingIdClient.class)
public class OPAppTrackTest {

    /** Play services, which hand out the advertising id on a device, do not run under Robolectric. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    @Test
    public void theStartSendsASessionAndTheNextStartWaitsForTheServersDelay() {
        final SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(OPSettings.PREFS_NAME, 0);
        ActivityController<MainActivity> controller = TestUtil.startApp();
        long sessionStart = settings.getLong("lastServerDate", 0);
        assertTrue(sessionStart > 0);

        // Sent after the start delay; the tracking service answers with the delay until the next one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.contains("opa_delay");
            }
        });
        assertEquals(3600, settings.getInt("opa_delay", 0));
        controller.pause().stop().destroy();

        controller = TestUtil.startApp();
        assertEquals(sessionStart, settings.getLong("lastServerDate", 0));
        controller.pause().stop().destroy();
    }
}
