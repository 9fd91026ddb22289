/*
 * Opens one deal's comment page in MainActivity under Robolectric and checks the comment order,
 * reply threading and row layouts. It also checks sending as a guest and as a logged-in user.
 * openComments first waits until the deal is stored in dealDao, then shows CommentsFragment as a
 * detail screen on the back stack. The helpers read the static CommentsFragment.commentsAdapter
 * and CommentsFragment.listView. waitForComment polls the adapter's list for a text, and indexOf
 * throws an AssertionError when an id is not listed.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.CustomComment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.textOf;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A deal's comments: the threaded list, writing as a guest and as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest {

    /** The seed gives this deal the comments 1 and 2 and the reply 3 to comment 2. */
    private static final int DEAL_ID = 4711;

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
    public void theCommentsAreListedByDateWithTheReplyBelowItsParent() {
        View view = openComments();
        // Waiting for the reply's text makes sure the whole list has loaded before positions are
        // compared.
        waitForComment("Ja, sehr leicht.");

        List<CustomComment> list = CommentsFragment.commentsAdapter.getCommentList();
        int first = indexOf(list, 1), parent = indexOf(list, 2), reply = indexOf(list, 3);
        // Comment 1 comes before comment 2, and the reply 3 sits directly below its parent 2.
        assertTrue(first < parent);
        assertEquals(parent + 1, reply);
        assertEquals(2, list.get(reply).getParent());
        // The stored deal's comment_count equals the number of listed entries, replies included.
        assertEquals(Integer.valueOf(list.size()), MainActivity.dealDao.load((long) DEAL_ID).getComment_count());
        assertEquals(View.GONE, view.findViewById(R.id.comments_nocomment).getVisibility());

        // The reply row has its own layout and shows author and text without HTML.
        View row = row(3);
        assertEquals("Bunny Crew", ((TextView) row.findViewById(R.id.comments_entry_name)).getText().toString());
        // trim makes the check ignore whitespace around the text.
        assertEquals("Ja, sehr leicht.", ((TextView) row.findViewById(R.id.comments_entry_text)).getText().toString().trim());
        // View type 1 is the reply layout and 0 the top-level one.
        assertEquals(1, CommentsFragment.commentsAdapter.getItemViewType(reply));
        assertEquals(0, CommentsFragment.commentsAdapter.getItemViewType(parent));
    }

    @Test
    public void aGuestIsAskedForANameThenWritesACommentAndAReplyToIt() {
        View view = openComments();
        waitForComment("Ja, sehr leicht.");
        View send = view.findViewById(R.id.comments_send);
        EditText input = (EditText) view.findViewById(R.id.comments_write);

        send.performClick();
        // With empty input, the send shows a toast and opens no dialog.
        assertEquals("Bitte eine Nachricht eingeben", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Neither logged in nor named: the login-or-guest dialog comes first, and nothing is sent.
        String text = "Gastkommentar " + System.nanoTime();
        input.setText(text);
        send.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(choice).contains(activity.getString(R.string.login_or_guest_dialog_title)));
        String guest = "Gast" + System.nanoTime();
        // The name is padded with spaces; the author checked below is the trimmed guest name.
        LoginFragmentTest.chooseGuestName(choice, "  " + guest + " ");
        // Choosing a name does not send anything; the text is still waiting in the input.
        assertEquals(text, input.getText().toString());

        send.performClick();
        waitForToast(activity.getString(R.string.sending_comment_created));
        assertEquals("", input.getText().toString());
        final CustomComment comment = waitForComment(text);
        assertEquals(guest, comment.getAuthor());
        // A parent of 0 marks a top-level comment.
        assertEquals(0, comment.getParent());

        // The answer icon makes the next comment a reply, shown directly below its parent.
        View answer = row(comment.getId()).findViewById(R.id.comments_entry_answer);
        answer.performClick();
        // Tapping the answer icon stores the comment's id as the reply target and activates the
        // icon.
        assertEquals(comment.getId(), CommentsFragment.commentsAdapter.getReplayToCommentID());
        assertTrue(row(comment.getId()).findViewById(R.id.comments_entry_answer).isActivated());
        input.setText("Antwort " + text);
        send.performClick();
        CustomComment reply = waitForComment("Antwort " + text);
        // Sending the reply resets the target to 0, so the next comment is top-level again.
        assertEquals(0, CommentsFragment.commentsAdapter.getReplayToCommentID());
        assertEquals(comment.getId(), reply.getParent());
        List<CustomComment> list = CommentsFragment.commentsAdapter.getCommentList();
        // The new reply is listed directly below its parent.
        assertEquals(indexOf(list, comment.getId()) + 1, indexOf(list, reply.getId()));
    }

    @Test
    public void aLoggedInUserWritesUnderTheirNameAndEarnsTheCommentCredits() {
        String name = "komm" + System.nanoTime();
        logInNewUser(activity, name, "geheim1");
        View view = openComments();
        waitForComment("Ja, sehr leicht.");

        String text = "Mein Kommentar " + name;
        ((EditText) view.findViewById(R.id.comments_write)).setText(text);
        view.findViewById(R.id.comments_send).performClick();
        // A logged-in user is not asked for a name.
        assertNull(ShadowDialog.getLatestDialog());
        // The toast reports the 2 credits that a comment earns.
        waitForToast("Kommentar geschrieben: 2 Credits");
        assertEquals(name, waitForComment(text).getAuthor());
    }

    /** Opens the deal's comments as a deal row's comment button does, once the deal list is stored. */
    private View openComments() {
        // The page needs the deal in the local database; the deal list stores it after loading.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.dealDao.load((long) DEAL_ID) != null;
            }
        });
        DealbunnyFragmentManager.FragmentTransactionSettings settings = new DealbunnyFragmentManager.FragmentTransactionSettings();
        settings.setAddToBackStack(true);
        // Adding to the back stack mirrors the deal row's comment button, so going back returns to
        // the list.
        activity.getDealbunnyFragmentManager().replaceDetailFragment(CommentsFragment.newInstance(DEAL_ID), settings);
        return waitForScreen(activity, CommentsFragment.class).getView();
    }

    /** Waits until the list shows the comment with this text and returns it. */
    private static CustomComment waitForComment(final String text) {
        final CustomComment[] found = new CustomComment[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<CustomComment> list = CommentsFragment.commentsAdapter.getCommentList();
                // The list is null until the first load, so a null list simply means keep waiting.
                for (int i = 0; list != null && i < list.size(); i++) {
                    // contains rather than equals, because the stored content can wrap the text in
                    // HTML such as <p>.
                    if (list.get(i).getContent().contains(text)) {
                        found[0] = list.get(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static int indexOf(List<CustomComment> list, int commentId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == commentId) {
                return i;
            }
        }
        // Fails the test and names the missing id.
        throw new AssertionError("comment " + commentId + " not listed");
    }

    /** The row the list shows for the comment. */
    private static View row(int commentId) {
        ListView listView = CommentsFragment.listView;
        int position = indexOf(CommentsFragment.commentsAdapter.getCommentList(), commentId);
        // A null convertView gives a freshly built row for that position.
        return listView.getAdapter().getView(position, null, listView);
    }
}
