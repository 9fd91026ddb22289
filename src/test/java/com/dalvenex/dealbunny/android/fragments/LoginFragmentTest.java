/*
 * Tests the app's login paths against the replacement server. Covered are name and password on the
 * login screen, and the Facebook path entered after the Facebook SDK by calling the fragment's
 * private loginWithFacebook through reflection. Also covered are the login-or-guest dialog and the
 * stored login restored on a fresh start. Accounts get unique nanoTime names and are created
 * either over plain HTTP by registerOnServer, which leaves the app logged out, or through
 * logInNewUser. chooseGuestName and registerOnServer are package-visible, and
 * ForgotPasswordFragmentTest uses registerOnServer.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.menuView;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.type;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logging in by name and password or through Facebook, the guest name, and the login kept at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private ActivityController<MainActivity> controller;
    /**
     * Kept in a field because theStoredUserIsLoggedInAgainAtTheNextStart swaps both the controller
     * and the activity midway.
     */
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        // Destroys whichever controller is current, including the second start made inside
        // theStoredUserIsLoggedInAgainAtTheNextStart.
        controller.pause().stop().destroy();
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedTheRightOneLogsInAndOpensTheProfile() throws Exception {
        String name = "login" + System.nanoTime();
        registerOnServer(name, "richtig1");
        // The guest name is set first so the last assertions can show that logging in clears it.
        MainActivity.apiClient.setGuestName("Gast");

        menuView(R.id.menu_login).performClick();
        View view = waitForScreen(activity, LoginFragment.class).getView();
        View login = view.findViewById(R.id.login_login);
        type(view, R.id.login_username, name);
        login.performClick();
        // Only the name is filled in, so the local check refuses before any request, and the toast
        // can be read at once.
        assertEquals(activity.getString(R.string.login_toast_please_enter_name_and_pw), ShadowToast.getTextOfLatestToast());

        type(view, R.id.login_passwort, "falsch1");
        login.performClick();
        // The failure toast comes from the server's answer, so it is polled. The user must stay
        // logged out, with the button usable again for the next try.
        waitForToast(activity.getString(R.string.login_toast_failed));
        assertFalse(MainActivity.apiClient.isUserLoggedIn());
        assertTrue(login.isEnabled());

        type(view, R.id.login_passwort, "richtig1");
        login.performClick();
        waitForScreen(activity, ProfileFragment.class);
        assertEquals(activity.getString(R.string.login_toast_success), ShadowToast.getTextOfLatestToast());
        // Looking the login screen up by its tag shows it was removed, not just covered by the
        // profile.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.FRAGMENT_TAG));
        // get(0) relies on a successful login leaving exactly one stored user.
        assertEquals(name, MainActivity.userDao.loadAll().get(0).getUser_login());
        assertTrue(MainActivity.prefs.getBoolean("LOGEDIN", false));
        assertEquals(name, ((TextView) menuView(R.id.menu_user_name)).getText().toString());
        // After login the menu header hides its login entry; the name shown there is the login
        // name.
        assertEquals(View.GONE, menuView(R.id.menu_login).getVisibility());
        // Logging in ends the guest name, and the deals portal's account is stored for comments and chat.
        assertEquals("", MainActivity.apiClient.getGuestName());
        // getUserId(true) must no longer be empty once the portal account is stored.
        assertFalse("".equals(MainActivity.apiClient.getUserId(true)));
    }

    @Test
    public void afterFacebookSignInTheAccountComesFromTheServerAndTheProfileOpens() throws Exception {
        menuView(R.id.menu_login).performClick();
        LoginFragment fragment = waitForScreen(activity, LoginFragment.class);
        // Facebook's sign-in and its Graph answer (id, name, email) are not rebuilt; the app's part
        // starts where that answer is handed on.
        String facebookId = String.valueOf(System.nanoTime());
        // The private method takes the Facebook id, email and display name in that order, matching
        // the two assertions on the stored user below.
        Method loginWithFacebook = LoginFragment.class.getDeclaredMethod("loginWithFacebook", String.class, String.class, String.class);
        loginWithFacebook.setAccessible(true);
        loginWithFacebook.invoke(fragment, facebookId, "fb" + facebookId + "@example.org", "Erika Muster");

        // Reaching the profile shows the server created or found the account and the app logged it
        // in.
        waitForScreen(activity, ProfileFragment.class);
        assertEquals(activity.getString(R.string.login_toast_success), ShadowToast.getTextOfLatestToast());
        User user = MainActivity.userDao.loadAll().get(0);
        assertEquals("Erika Muster", user.getDisplay_name());
        assertEquals("fb" + facebookId + "@example.org", user.getUser_email());
        // The login name is chosen by the server on this path, so it is compared with the stored
        // user rather than with a literal.
        assertEquals(user.getUser_login(), ((TextView) menuView(R.id.menu_user_name)).getText().toString());
        assertTrue(MainActivity.apiClient.isUserLoggedIn());
    }

    @Test
    public void theLoginOrGuestDialogOpensTheLoginOrKeepsATrimmedGuestName() {
        // false means the user is neither logged in nor guest-named yet, so the choice dialog was
        // shown. Item 0 leads to the login screen, and backing out of it leaves the name still
        // unset.
        assertFalse(LoginFragment.requestLoginOrGuestName(activity));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        waitForScreen(activity, LoginFragment.class);
        activity.onBackPressed();

        assertFalse(LoginFragment.requestLoginOrGuestName(activity));
        // The spaces around the name check that it is trimmed before it is kept.
        chooseGuestName((AlertDialog) ShadowDialog.getLatestDialog(), "  Hase ");
        assertEquals("Hase", MainActivity.apiClient.getGuestName());
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a guest name set, the call returns true and opens no new dialog, so the latest
        // dialog is still the very same object.
        assertTrue(LoginFragment.requestLoginOrGuestName(activity));
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theStoredUserIsLoggedInAgainAtTheNextStart() {
        String name = "wieder" + System.nanoTime();
        // Logs in through the app itself, so the user and the login flag are stored before the
        // activity is destroyed.
        logInNewUser(activity, name, "geheim1");
        controller.pause().stop().destroy();

        controller = TestUtil.startApp();
        activity = controller.get();
        // The restarted app shows the main pager with an empty back stack, so no login or profile
        // screen was pushed while restoring.
        waitForScreen(activity, MainPagerFragment.class);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(name, ((TextView) menuView(R.id.menu_user_name)).getText().toString());
        assertEquals(View.GONE, menuView(R.id.menu_login).getVisibility());
        assertEquals(View.VISIBLE, menuView(R.id.menu_logedin).getVisibility());
        // Exactly one stored user shows that restoring the login did not store the user a second
        // time.
        assertEquals(1, MainActivity.userDao.count());
        assertTrue(MainActivity.prefs.getBoolean("LOGEDIN", false));
        assertTrue(MainActivity.apiClient.isUserLoggedIn());
    }

    /** Answers the login-or-guest dialog with "as guest" and the name dialog with the name. */
    static void chooseGuestName(AlertDialog choice, String name) {
        // Item 1 is the guest choice, which opens a separate name dialog.
        choice.getListView().performItemClick(null, 1, 1);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one, or the name would be typed into the choice dialog.
        assertFalse(choice == nameDialog);
        findEditText(nameDialog.getWindow().getDecorView()).setText(name);
        // The dialog's button posts its click to the main looper.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted click, so the name is kept and the dialog closes before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(nameDialog.isShowing());
    }

    /**
     * Depth-first search of the dialog's views for its first EditText, returning null when there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Creates an account on the replacement server without logging the app in. */
    static void registerOnServer(String name, String password) throws Exception {
        // Posts the register form straight to the server's write/user endpoint, bypassing the
        // app's client, so the app stays logged out.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.coupons-portal.example/json-api/write/user").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        // Each value is URL-encoded. The email is the name at example.org, and the password is
        // sent twice as the form's confirmation; terms=1 is sent as well.
        out.write(("do=register&terms=1&username=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(name + "@example.org", "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8") + "&password2=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops when read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        in.close();
        // The raw answer is the assertion message, so a refusal shows the server's reason.
        assertTrue(answer.toString("UTF-8"), new JSONObject(answer.toString("UTF-8")).getBoolean("success"));
    }
}
