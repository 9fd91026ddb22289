package com.dalvenex.dealbunny.android;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void theFirstStartStoresARegistrationIdAndRegistersItAtThePushService() throws Exception {
        TestUtil.startApp();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.prefs.contains("TOKEN");
            }
        });
        String regId = MainActivity.getRegistrationId();
        assertNotEquals("0", regId);
        assertEquals(regId, MainActivity.prefs.getString("PUSH_ID", null));

        // The push service already knows this id under the stored token id.
        InputStream in = new URL("http://push.service-host.example/api?action=registerDeviceToken&deviceToken="
                + URLEncoder.encode(regId, "UTF-8") + "&bundleIdentifier=com.dalvenex.dealbunny.android").openStream();
        JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        assertFalse(answer.getBoolean("new"));
        assertEquals(MainActivity.prefs.getString("TOKEN", null), answer.getString("token_id"));
    }
}
