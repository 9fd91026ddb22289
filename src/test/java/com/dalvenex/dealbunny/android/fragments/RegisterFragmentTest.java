/*
 * Walks the registration form through its client-side checks one at a time, then one refusal from
 * the server, then a successful sign-up. Each click of send is followed by a check on the latest
 * toast, so the order of the steps matters: an empty form, mismatched passwords, the unticked
 * terms box, an invalid address sent to the server, and finally a valid address. Success is judged
 * by the avatar upload screen appearing, the login and register fragments being gone, and the menu
 * showing the new user's name.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.view.View;
import android.widget.CheckBox;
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
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.type;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    /**
     * The controller for the current test's activity, created before and destroyed after each
     * test.
     */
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
    public void newUserPassesTheChecksRegistersAndLandsOnTheAvatarUpload() {
        final MainActivity activity = controller.get();
        menuView(R.id.menu_login).performClick();
        waitForScreen(activity, LoginFragment.class).getView().findViewById(R.id.login_registrieren).performClick();
        View view = waitForScreen(activity, RegisterFragment.class).getView();
        View send = view.findViewById(R.id.register_send);

        // The nanoTime suffix keeps the user name, and the address built from it, unique across
        // runs.
        String name = "reg" + System.nanoTime();
        // Clicking send on an empty form fails the first check.
        send.performClick();
        assertToast(activity.getString(R.string.register_toast_fill_in_all_fields));

        type(view, R.id.register_username, name);
        // The address is invalid, but the password mismatch and the terms box are checked first;
        // only the server rejects the address later on.
        type(view, R.id.register_email, "keine-adresse");
        type(view, R.id.register_password, "geheim1");
        type(view, R.id.register_confirm_password, "geheim2");
        send.performClick();
        assertToast(activity.getString(R.string.register_toast_pw_not_same));

        type(view, R.id.register_confirm_password, "geheim1");
        send.performClick();
        assertToast(activity.getString(R.string.register_toast_agb));

        // The server refuses the address, and its error line is shown.
        ((CheckBox) view.findViewById(R.id.register_agb)).setChecked(true);
        send.performClick();
        // This toast comes after a server round trip, so it is polled, unlike the earlier toasts
        // that are read right after the click.
        waitForToast("Bitte gib eine gültige E-Mail-Adresse ein.");

        type(view, R.id.register_email, name + "@example.org");
        send.performClick();
        waitForScreen(activity, AvatarUploadFragment.class);

        // Register and login were both popped below the avatar upload.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RegisterFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
        // The login state is read from the shared static API client.
        assertTrue(MainActivity.apiClient.isUserLoggedIn());
        assertEquals(name, ((TextView) menuView(R.id.menu_user_name)).getText().toString());
        // Once a user is logged in, the login menu entry is hidden.
        assertEquals(View.GONE, menuView(R.id.menu_login).getVisibility());
    }

    /**
     * Reads the latest toast at once, so it only suits checks whose toast is shown synchronously
     * by the click.
     */
    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
