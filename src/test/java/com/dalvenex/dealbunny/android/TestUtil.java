package com.dalvenex.dealbunny.android;

import com.dalvenex.dealbunny.android.fragments.ChatFragment;
import com.dalvenex.dealbunny.android.fragments.CouponsFragment;
import com.dalvenex.dealbunny.android.fragments.DealsFragment;
import com.dalvenex.dealbunny.android.fragments.PromotionsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/** Starts the app as the launcher does and lets the main looper run until the servers have answered. */
public final class TestUtil {

    private TestUtil() {
    }

    /**
     * Starts MainActivity in a fresh database. The app keeps its database, its page fragments and
     * their lists, pages, loading flags and five-minute locks in static fields for the life of the
     * process; Robolectric keeps them from test to test, so they are cleared first. Destroy the
     * returned controller after the test.
     */
    public static ActivityController<MainActivity> startApp() {
        try {
            for (Class<?> page : new Class<?>[]{DealsFragment.class, CouponsFragment.class,
                    PromotionsFragment.class, ChatFragment.class}) {
                for (Field field : page.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                            || field.getType() == SimpleDateFormat.class) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (List.class.isAssignableFrom(field.getType())) {
                        ((List<?>) field.get(null)).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (field.getType() == int.class) {
                        field.setInt(null, 1); // currentPage
                    } else if (field.getType() == long.class) {
                        field.setLong(null, 0);
                    } else {
                        field.set(null, null);
                    }
                }
            }
            Field cleanDealsTimer = MainActivity.class.getDeclaredField("cleanDealsTimer");
            cleanDealsTimer.setAccessible(true);
            cleanDealsTimer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainActivity.helper = null;
        MainActivity.initDatabase(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper, with the clock moving as real time does, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                // The clock of the main and background loopers (Picasso's dispatcher batches its
                // results 200 ms later) only moves when a test moves it, so it moves with real time.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
