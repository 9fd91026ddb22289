/*
 * Runs MainActivity under Robolectric, starting a fresh app before each test and destroying it
 * after. The tests check three things. The push token and id must be stored at start and known to
 * the push service. The contact menu item must start a mail intent and close the menu. The cached
 * deals must be deleted on a stop only after more than a day. The clock test shifts Joda-Time's
 * current time and sets it back.
 */
package com.dalvenex.dealbunny.android;

import android.content.Intent;


import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainActivity does itself: push registration at start, the contact item, the deals cache. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theStartRegistersForPushAndTheServiceKnowsTheStoredId() throws Exception {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.prefs.contains("TOKEN");
            }
        });
        String regId = MainActivity.getRegistrationId();
        assertNotEquals("0", regId);
        assertEquals(regId, MainActivity.prefs.getString("PUSH_ID", null));

        // Registering the stored id again must find it already known: the answer is not new and
        // carries the stored token.
        InputStream in = new URL("http://push.service-host.example/api?action=registerDeviceToken&deviceToken="
                + URLEncoder.encode(regId, "UTF-8") + "&bundleIdentifier=com.dalvenex.dealbunny.android").openStream();
        JSONObject known = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        assertFalse(known.getBoolean("new"));
        assertEquals(MainActivity.prefs.getString("TOKEN", null), known.getString("token_id"));
    }

    @Test
    public void theContactItemOpensAMailToSupport() {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_menu).performClick();
        // Idling the main looper lets the menu open and the click handling run before the next
        // step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainActivity.itemContact.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@contact.example?subject=Kontakt über Dealbunny App", mail.getDataString());
        // The contact item also closes the side menu.
        assertFalse(MainActivity.navigationMenu.isOpened());
    }

    @Test
    public void aStopMoreThanADayAfterTheLastCleaningDeletesTheCachedDeals() {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.dealDao.count() > 0;
            }
        });
        controller.pause().stop();
        // The first stop keeps the deals, since less than a day has passed.
        assertTrue(MainActivity.dealDao.count() > 0);

        // 25 hours ahead is one hour past a day, so the next stop must clean.
        DateTimeUtils.setCurrentMillisOffset(25 * 60 * 60 * 1000L);
        try {
            controller.restart().stop();
            assertEquals(0, MainActivity.dealDao.count());
        } finally {
            // Restores the system clock even when an assertion fails, so later tests see real
            // time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        // Brings the activity back to resumed, so the @After teardown's pause().stop().destroy()
        // starts from a resumed activity.
        controller.restart().resume();
    }
}
