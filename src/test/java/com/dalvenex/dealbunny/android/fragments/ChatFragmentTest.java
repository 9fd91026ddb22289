/*
 * Runs the chat tab of MainActivity under Robolectric against a live chat server. Messages are
 * also posted from outside by HTTP as a guest, and the page is checked through its list rows,
 * toasts and dialogs. openChat waits for the socket's Connect log and for the loading view to hide
 * before any test reads rows. row, waitForRow and waitForNoRow find a message by its text,
 * building each adapter row anew. The helpers reach the page through
 * ChatFragment.newInstance().getView() and rely on it to return the fragment being shown. Message
 * texts and guest names include System.nanoTime, so runs do not see each other's data.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.menuView;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.textOf;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.type;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat page: history, live messages, sending as guest and as user, moderation by an admin. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * Created anew for each test in startApp and ended in destroyActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        // Ends the activity in lifecycle order so the next test starts from a fresh app.
        controller.pause().stop().destroy();
    }

    @Test
    public void aMessagePostedByAnotherClientAppearsLiveInTheChatPage() throws Exception {
        // The history has loaded, so the message can come only over the socket.
        View view = openChat();
        ListAdapter adapter = ((ListView) view.findViewById(R.id.chat_listView)).getAdapter();
        // Row count before the outside post, to show later that the list has not yet changed.
        int rows = adapter.getCount();

        String text = "Hallo aus einem anderen Client " + System.nanoTime();
        postAsGuest("Zweiter", text);

        // The socket's thread hands the message on: the list changes only on the UI thread,
        // which has not run since.
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms and fails once 15000 ms have passed without the fragment logging that
        // a chat message reached it over the socket.
        for (boolean received = false; !received; Thread.sleep(20)) {
            assertTrue("no socket message", System.currentTimeMillis() < end);
            // received is OR-ed over every log item, so one match anywhere in the log is enough.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChatFragment"))
                received |= item.msg.contains("'chat message'");
        }
        // The 200 ms pause gives the socket's thread time to act, so an unchanged count shows that
        // the list only changes on the UI thread.
        Thread.sleep(200);
        assertEquals(rows, adapter.getCount());
        assertEquals("Zweiter", nameOf(waitForRow(text)));
    }

    @Test
    public void theHistoryIsShownAndAGuestNamedInTheDialogSendsAMessage() throws Exception {
        // Posted before the page opens, so only the history GET can bring it.
        String guest = "Gast" + System.nanoTime();
        String earlier = "Frühere Nachricht " + guest;
        postAsGuest(guest, earlier);
        View view = openChat();
        View row = waitForRow(earlier);
        assertEquals(guest, nameOf(row));
        // A guest's rank label is "Gast".
        assertEquals("Gast", ((TextView) row.findViewById(R.id.chat_rank)).getText().toString());

        View send = view.findViewById(R.id.chat_send);
        EditText input = (EditText) view.findViewById(R.id.chat_msg);
        // With empty input, the send shows a toast and opens no dialog.
        send.performClick();
        assertEquals("Bitte eine Nachricht eingeben", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Neither logged in nor named: the login-or-guest dialog comes first, and nothing is sent.
        String text = "Gastnachricht " + guest;
        input.setText(text);
        send.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(choice).contains(activity.getString(R.string.login_or_guest_dialog_title)));
        // Position 1 of the choice dialog leads to the guest-name dialog.
        choice.getListView().performItemClick(null, 1, 1);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name is padded with spaces; the row later shows it trimmed, as guest + "2".
        findEditText(nameDialog.getWindow().getDecorView()).setText(" " + guest + "2 ");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's queued callbacks; afterwards the text is still in the input, so naming
        // did not send it.
        ShadowLooper.idleMainLooper();
        assertEquals(text, input.getText().toString());

        // Now that the guest has a name, the same send goes through and then clears the input.
        send.performClick();
        waitForToast(activity.getString(R.string.sending_message_transmitted));
        assertEquals("", input.getText().toString());
        assertEquals(guest + "2", nameOf(waitForRow(text)));
    }

    @Test
    public void aLoggedInUserSendsUnderTheirNameAndCannotModerate() throws Exception {
        logIn("maxmuster", "max-passwort");
        View view = openChat();

        String text = "Max schreibt " + System.nanoTime();
        type(view, R.id.chat_msg, text);
        view.findViewById(R.id.chat_send).performClick();
        // A logged-in user sends straight away, with no login-or-guest dialog.
        assertNull(ShadowDialog.getLatestDialog());
        waitForToast(activity.getString(R.string.sending_message_transmitted));
        View row = waitForRow(text);
        // The row shows the display name rather than the login name, and the rank "Mitglied".
        assertEquals("Max", nameOf(row));
        assertEquals("Mitglied", ((TextView) row.findViewById(R.id.chat_rank)).getText().toString());

        // For a user who is not an admin, tapping a sender's name opens no moderation dialog.
        row.findViewById(R.id.chat_name).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAdminDeletesAMessageAndBlocksAGuestAndTheChatReloads() throws Exception {
        String spammer = "Stoerer" + System.nanoTime();
        String other = "Anderer" + System.nanoTime();
        // Two messages from the same guest, so blocking can be seen to remove more than the tapped
        // one.
        postAsGuest(spammer, "Spam eins " + spammer);
        postAsGuest(spammer, "Spam zwei " + spammer);
        postAsGuest(other, "Unpassend " + other);
        logIn("bunnycrew", "crew-passwort");
        openChat();

        // Entry 1 of the chat_edit dialog deletes only the tapped message; the spammer's messages
        // must still be listed afterwards.
        moderate(waitForRow("Unpassend " + other), 1);
        waitForToast("Nachricht gelöscht!");
        waitForNoRow("Unpassend " + other);
        waitForRow("Spam eins " + spammer);

        // Entry 0 blocks the sender, and after the reload both of the spammer's messages are gone.
        moderate(waitForRow("Spam eins " + spammer), 0);
        waitForToast("Benutzer gesperrt!");
        waitForNoRow("Spam eins " + spammer);
        waitForNoRow("Spam zwei " + spammer);
    }

    /** Logs in through the side menu's login screen, as a user does, and goes back from the profile. */
    private void logIn(String name, String password) {
        menuView(R.id.menu_login).performClick();
        View login = waitForScreen(activity, LoginFragment.class).getView();
        type(login, R.id.login_username, name);
        type(login, R.id.login_passwort, password);
        login.findViewById(R.id.login_login).performClick();
        waitForScreen(activity, ProfileFragment.class);
        // Going back from the profile returns to the pager that openChat needs.
        activity.onBackPressed();
    }

    /** Taps the pager's chat tab and waits for the socket and the history. */
    private View openChat() {
        waitForScreen(activity, MainPagerFragment.class).getView().findViewById(R.id.menupager_textitem_chat).performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The connection counts as made once any DEVLOG: entry reads exactly Connect.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEVLOG:"))
                    if (item.msg.equals("Connect"))
                        return true;
                return false;
            }
        });
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = ChatFragment.newInstance().getView();
                // A hidden loading_wrapper marks that the history has loaded.
                return view != null && view.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE;
            }
        });
        return ChatFragment.newInstance().getView();
    }

    /** Taps the sender's name in the row and picks an entry of the chat_edit dialog. */
    private void moderate(View row, int which) {
        row.findViewById(R.id.chat_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(dialog).contains("Chat bearbeiten"));
        // Clicks the dialog list at position which, using which as the row id too; no row view is
        // needed.
        dialog.getListView().performItemClick(null, which, which);
    }

    private static void postAsGuest(String guest, String text) throws Exception {
        // Posts a form body with text and guest_name; writing to the output stream makes
        // HttpURLConnection send a POST.
        HttpURLConnection post = (HttpURLConnection) new URL("https://www.deals-portal.example:3000/messages/create").openConnection();
        post.setDoOutput(true);
        OutputStream body = post.getOutputStream();
        body.write(("text=" + URLEncoder.encode(text, "UTF-8") + "&guest_name=" + URLEncoder.encode(guest, "UTF-8")).getBytes("UTF-8"));
        body.close();
        // getResponseCode sends the request and waits for the answer; any status other than 200
        // fails the test.
        assertEquals(200, post.getResponseCode());
    }

    /** The row the chat list shows for the message with this text, or null. */
    private static View row(String text) {
        ListView list = (ListView) ChatFragment.newInstance().getView().findViewById(R.id.chat_listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row for every position, so rows
            // that are scrolled off screen are checked too.
            View row = adapter.getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.chat_text)).getText().toString()))
                return row;
        }
        return null;
    }

    private static View waitForRow(final String text) {
        // A one-element array lets the anonymous Callable hand out the row it found, since it can
        // only capture final locals.
        final View[] found = new View[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (found[0] = row(text)) != null;
            }
        });
        return found[0];
    }

    private static void waitForNoRow(final String text) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An emptied list would pass too: the history always holds other messages.
                return row(text) == null
                        && ((ListView) ChatFragment.newInstance().getView().findViewById(R.id.chat_listView)).getAdapter().getCount() > 0;
            }
        });
    }

    private static String nameOf(View row) {
        return ((TextView) row.findViewById(R.id.chat_name)).getText().toString();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when the tree has none.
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
}
