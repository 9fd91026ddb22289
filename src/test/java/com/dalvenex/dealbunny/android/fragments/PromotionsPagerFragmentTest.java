/*
 * Drives the app under Robolectric from a fresh login through the promotions list to one
 * promotion's detail page, then checks how that page's WebView client handles links. The test
 * finds the list row by its post title, clicks it, and takes the pager's current page, waiting
 * first for the page's button state and then for a loaded URL. It downloads the loaded page, pulls
 * a campaign recommendation link out of it and hands that link to the WebView client, which opens
 * a choice dialog whose first item asks the server for the prize. It then checks links that leave
 * the app and a redeem made after logout.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.CustomPromotion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.download;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.textOf;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A promotion opened from the promotions list, and a prize redeemed from its page. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsPagerFragmentTest {

    /**
     * Each test gets a new controller from startApp before it runs and destroys it afterwards, so
     * no activity carries over from one test to the next.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
    }

    @After
    public void destroyActivity() {
        // Running through pause, stop and destroy ends the activity's lifecycle, so the fragments
        // it holds are released before the next test starts its own activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPromotionOpensWithItsCampaignStatusAndItsRedeemLinkAsksTheServerForThePrize() throws Exception {
        MainActivity activity = controller.get();
        // System.nanoTime makes the user name differ on every run, so the server never sees a name
        // that is already registered.
        logInNewUser(activity, "promo" + System.nanoTime(), "aktionen-pw");
        // Backing out of the post-login screen lets waitForScreen find the main pager, whose
        // promotions item is clicked next.
        activity.onBackPressed();
        waitForScreen(activity, MainPagerFragment.class).getView().findViewById(R.id.menupager_textitem_promotions).performClick();

        // The prize promotion of the server, opened from the list
        final int[] row = {-1};
        // The row index lives in a one-element array because the anonymous Callable can only
        // capture final locals but must still record the index. The value -1 means not yet found,
        // and if several rows carry the title, the last one wins.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list can only be read once the fragment returned by newInstance has a view,
                // so the poll returns false until then.
                if (PromotionsFragment.newInstance().getView() == null) {
                    return false;
                }
                ListAdapter adapter = promotionsList().getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if ("Credits einlösen".equals(((CustomPromotion) adapter.getItem(i)).getPostTitle())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        ListView list = promotionsList();
        // A null view with a position and id calls the list's item click listener as a real tap
        // would.
        list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
        PromotionsPagerFragment pager = waitForScreen(activity, PromotionsPagerFragment.class);
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.promotions_pager);
        // This gives the fragment at the pager's visible position, and its views are read in the
        // next steps.
        final Fragment page = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());

        // The campaign status names the button and enables it
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Button button = (Button) page.getView().findViewById(R.id.promotiondetail_button);
                return button.isEnabled() && "Prämien ansehen".equals(button.getText().toString());
            }
        });

        // The page loads 500 ms after it is shown; its redeem link goes to the server
        final WebView webView = (WebView) page.getView().findViewById(R.id.promotiondetail_webView);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper's clock on by 100 ms, so the delayed load
                // eventually runs; without this the last loaded URL would stay null.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        // The pattern matches a link with two numeric path segments and stops at the first double
        // quote, where a link inside an HTML attribute ends.
        Matcher link = Pattern.compile("opbunny://campaign\\.recommendation/\\d+/\\d+/[^\"]*")
                .matcher(download(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(link.find());
        // A true result means the client handled the link itself rather than letting the WebView
        // navigate, and here it shows a dialog of choices.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group()));
        final Dialog choice = ShadowDialog.getLatestDialog();
        ((AlertDialog) choice).getListView().performItemClick(null, 0, 0);
        // The choice dialog is kept so that a different latest dialog marks the arrival of the
        // server's answer.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != choice;
            }
        });
        // A new account has no credits for any prize.
        assertTrue(textOf(ShadowDialog.getLatestDialog()).contains("Dir fehlen"));

        // A web link to another host leaves the app; the portal's own pages stay in the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MainActivity.apiClient.gutscheinbunnyURL + "/app/prizes/"));
        // A mailto link is handed to another activity, and the next started intent is checked for
        // the same data string.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@contact.example"));
        assertTrue("mailto:support@contact.example".equals(shadowOf(activity).getNextStartedActivity().getDataString()));

        // A guest's redeem fails for want of the server hash; the failure is only logged.
        activity.logout();
        // After logout the same link still opens the choice dialog, and its first item starts the
        // redeem that is expected only to log.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check passes once anything at all is logged under the tag "HUY: ". The
                // message text is not checked.
                return !ShadowLog.getLogsForTag("HUY: ").isEmpty();
            }
        });
    }

    /**
     * Throws NullPointerException if the fragment from newInstance has no view yet, which is why
     * the first poll checks getView before calling this.
     */
    private static ListView promotionsList() {
        return (ListView) PromotionsFragment.newInstance().getView().findViewById(R.id.promotions_listView);
    }
}
