/*
 * Tests the credits shown on the profile and the daily-login credit. Each test logs in a fresh
 * user, then pauses and resumes the activity, which sends the daily-credit request, and waits for
 * its toast. The first test reads the total and the history row on the profile. The second clears
 * the stored credit answer and resumes again to check the server's refusal. The client's last
 * credit answer lives in the WpAPIClient shared preferences under "creditStatus".
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.menuView;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The profile's credit total and history, and the daily-login credit on resume. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Both tests wait for this toast; its five credits are the profile's expected total.
     */
    private static final String DAILY_TOAST = "Täglicher Login: 5 Credits";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theProfileShowsTheCreditTotalAndHistory() {
        logInNewUser(activity, "profil" + System.nanoTime(), "geheim1");
        // Leaving the profile that logInNewUser ends on lets the test reopen it from the menu
        // avatar after the credit is granted.
        activity.onBackPressed();
        // A pause and resume is what makes the activity ask for the daily credit.
        controller.pause().resume();
        waitForToast(DAILY_TOAST);

        menuView(R.id.menu_avatar).performClick();
        View view = waitForScreen(activity, ProfileFragment.class).getView();
        final TextView total = (TextView) view.findViewById(R.id.profile_credits_text);
        final ListView list = (ListView) view.findViewById(R.id.profile_credits_list);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One daily credit gives a total of "5" and two adapter items: the header and a
                // single history entry.
                return "5".equals(total.getText().toString()) && list.getAdapter().getCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, view.findViewById(R.id.profile_list_headline).getVisibility());

        // Row 0 is the header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("5 Credits", text(row, R.id.creditsentry_credit_count));
        assertEquals("Täglicher Login", text(row, R.id.creditsentry_credit_title));
        // The expected day is today in the Europe/Berlin zone, formatted as dd.MM.yyyy like
        // 07.03.2024, which is the form the row must show.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals(day.format(new Date()), text(row, R.id.creditsentry_date));
        // Checks which drawable resource the row's icon was created from.
        assertEquals(R.drawable.ic_coins_login,
                shadowOf(((ImageView) row.findViewById(R.id.creditsentry_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theDailyLoginCreditIsGrantedOnResumeOnceADay() throws Exception {
        logInNewUser(activity, "taeglich" + System.nanoTime(), "geheim1");
        controller.pause().resume();
        waitForToast(DAILY_TOAST);
        // The toast count is noted so a later unchanged count proves no new toast was shown.
        int toasts = ShadowToast.shownToastCount();

        // The next resume asks again; the server's refusal has no count and shows no toast.
        final SharedPreferences client = RuntimeEnvironment.getApplication().getSharedPreferences("WpAPIClient", Context.MODE_PRIVATE);
        // Removing the stored answer lets its return mark the arrival of the second resume's
        // answer.
        client.edit().remove("creditStatus").commit();
        controller.pause().resume();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.contains("creditStatus");
            }
        });
        // The refusal is stored without credit_count, and the unchanged toast count shows no toast
        // for it.
        assertFalse(new JSONObject(client.getString("creditStatus", null)).has("credit_count"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
