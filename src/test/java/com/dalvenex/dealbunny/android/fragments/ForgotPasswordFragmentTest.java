/*
 * Drives the forgot-password screen through the running app, against an account that is registered
 * straight on the server beforehand. The test opens the login screen from the side menu and
 * follows its forgot link. It then sends three times in a fixed order: an empty field is refused
 * locally, an unknown address gets the app's error text, and the registered address gets the
 * server's own message. Last, the screen's back button returns to the login screen.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.view.View;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.menuView;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.type;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
    }

    @After
    public void destroyActivity() {
        // Each test starts its own app in startApp, so the activity is driven down its lifecycle
        // here to leave nothing running for the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyFieldIsRefusedAnUnknownAddressFailsAndAKnownOneGetsTheMail() throws Exception {
        MainActivity activity = controller.get();
        // The nanoTime suffix gives a name the server has not seen, so registering cannot fail as
        // a duplicate when the tests run again.
        String name = "vergessen" + System.nanoTime();
        LoginFragmentTest.registerOnServer(name, "geheim1");

        menuView(R.id.menu_login).performClick();
        waitForScreen(activity, LoginFragment.class).getView().findViewById(R.id.login_vergessen).performClick();
        View view = waitForScreen(activity, ForgotPasswordFragment.class).getView();
        View send = view.findViewById(R.id.forgotpassword_send);
        send.performClick();
        // The empty-field check raises its toast at once, so the latest toast is read directly.
        // The later sends wait for the server's answer with waitForToast.
        assertEquals(activity.getString(R.string.forgotPassword_toast_fill_in_all_fields), ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix keeps this address from ever matching an account.
        type(view, R.id.forgotpassword_email, "niemand" + System.nanoTime() + "@example.org");
        send.performClick();
        waitForToast(activity.getString(R.string.forgotPassword_error_not_correct));

        // The server's own message is shown.
        type(view, R.id.forgotpassword_email, name + "@example.org");
        send.performClick();
        waitForToast("Wir haben dir eine E-Mail an " + name + "@example.org geschickt.");

        view.findViewById(R.id.forgottpassword_back).performClick();
        waitForScreen(activity, LoginFragment.class);
    }
}
