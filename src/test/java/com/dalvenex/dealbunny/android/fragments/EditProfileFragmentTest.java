/*
 * Runs a newly created user through the edit-profile screen of the running app. A password
 * confirmation that does not match is refused with a toast, and a matching one saves the new
 * nickname in the local user table. Logout then returns to the first pager page, with the menu
 * header switched back to the login button. The login screen rejects the old password and accepts
 * the new one. Each test gets its own activity in the before hook and destroys it in the after
 * hook.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.menuView;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.type;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void startActivity() {
        controller = TestUtil.startApp();
    }

    // The pager's pages are kept in static fields, and only a destroyed activity releases them for
    // the next test's activity.
    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void editsNicknameAndPasswordLogsOutAndLogsInWithTheNewPassword() {
        MainActivity activity = controller.get();
        // The nanoTime suffix makes the user name differ from run to run, so each run logs in a
        // fresh account.
        String name = "edit" + System.nanoTime();
        logInNewUser(activity, name, "altes-passwort");

        waitForScreen(activity, ProfileFragment.class).getView().findViewById(R.id.profile_edit_container).performClick();
        View view = waitForScreen(activity, EditProfileFragment.class).getView();
        type(view, R.id.editprofile_username, "Neuer Nick");
        type(view, R.id.editprofile_password, "neues-passwort");
        // The confirmation has two letters swapped, so the send click must stop at the mismatch
        // toast.
        type(view, R.id.editprofile_confirm_password, "neues-passwrot");
        view.findViewById(R.id.editprofile_send).performClick();
        assertEquals("Passwörter stimmen nicht überein!", ShadowToast.getTextOfLatestToast());

        // Only the confirmation is typed again; the nickname and new password entered above stay
        // in the same view.
        type(view, R.id.editprofile_confirm_password, "neues-passwort");
        view.findViewById(R.id.editprofile_send).performClick();
        waitForToast(activity.getString(R.string.toast_done));
        // The first row of the local user table is read as the logged-in user's record.
        assertEquals("Neuer Nick", MainActivity.userDao.loadAll().get(0).getDisplay_name());

        // Logout returns to the deals page with the login button in the menu header.
        view.findViewById(R.id.editprofile_logout).performClick();
        MainPagerFragment pager = waitForScreen(activity, MainPagerFragment.class);
        // Index 0 is the deals page the comment above refers to.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, menuView(R.id.menu_login).getVisibility());
        assertEquals(View.GONE, menuView(R.id.menu_logedin).getVisibility());
        assertFalse(MainActivity.apiClient.isUserLoggedIn());

        // Only the new password logs in again.
        menuView(R.id.menu_login).performClick();
        View login = waitForScreen(activity, LoginFragment.class).getView();
        type(login, R.id.login_username, name);
        // The old password is tried first and must fail, which shows the change took effect and
        // not just the new password being accepted.
        type(login, R.id.login_passwort, "altes-passwort");
        login.findViewById(R.id.login_login).performClick();
        waitForToast(activity.getString(R.string.login_toast_failed));
        type(login, R.id.login_passwort, "neues-passwort");
        login.findViewById(R.id.login_login).performClick();
        waitForScreen(activity, ProfileFragment.class);
        // The header shows the login name, not the nickname set above.
        assertEquals(name, ((TextView) menuView(R.id.menu_user_name)).getText().toString());
    }
}
