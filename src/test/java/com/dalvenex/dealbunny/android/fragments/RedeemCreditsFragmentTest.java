/*
 * Checks redeeming a prize from the profile's credit screen twice for a newly registered user. The
 * first attempt uses the 5 credits granted on the next resume; the second comes after that balance
 * is spent. redeemFromProfile opens the screen, waits until the balance text matches and scans the
 * loaded page for a recommendation link whose second number is 5. redeem hands that link to the
 * WebView client, picks the first item of the choice dialog and returns the text of the dialog
 * that follows. Both attempts use the same link, so the two answers differ only by the balance.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.download;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.textOf;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedeemCreditsFragmentTest {

    /**
     * The controller for the current test's activity, replaced before each test.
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
    public void redeemsAPrizeWithEnoughCreditsAndIsRefusedWithout() throws Exception {
        final MainActivity activity = controller.get();
        // The nanoTime suffix keeps the account name unique across runs.
        logInNewUser(activity, "prize" + System.nanoTime(), "praemien-pw");
        // The daily login on the next resume brings 5 credits, the price of the mug.
        controller.pause().resume();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a missing toast's null text into "null", so endsWith never
                // throws while polling.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": 5 Credits");
            }
        });

        String mugLink = redeemFromProfile(activity, "Dein Guthaben: 5 Credits");
        assertTrue(redeem(activity, mugLink).contains("Glückwunsch!"));

        // Going back from the redeem screen returns to the profile, so redeemFromProfile can click
        // the cash container again.
        activity.onBackPressed();
        redeemFromProfile(activity, "Dein Guthaben: 0 Credits");
        // With the balance now at 0, the same link is refused and the answer names the 5 credits
        // that are missing.
        assertTrue(redeem(activity, mugLink).contains("Dir fehlen 5 Credits."));
    }

    /** Opens the redeem screen from the profile, waits for the balance and returns the mug's link. */
    private static String redeemFromProfile(MainActivity activity, final String balance) throws Exception {
        // The balance text is compared exactly, so "5 Credits" and "0 Credits" tell the two visits
        // apart.
        waitForScreen(activity, ProfileFragment.class).getView().findViewById(R.id.profile_cash_container).performClick();
        final RedeemCreditsFragment redeem = waitForScreen(activity, RedeemCreditsFragment.class);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.equals(((TextView) redeem.getView().findViewById(R.id.redeemcredits_credits_text)).getText().toString());
            }
        });
        String page = download(shadowOf(webView(redeem)).getLastLoadedUrl());
        // The second numeric segment is fixed to 5, so only links carrying that value match; the
        // first match in the page is returned.
        Matcher link = Pattern.compile("opbunny://campaign\\.recommendation/\\d+/5/[^\"]*").matcher(page);
        assertTrue(link.find());
        return link.group();
    }

    /** Taps the link in the prize page, chooses to redeem and returns the text of the server's answer. */
    private static String redeem(MainActivity activity, String link) {
        // The screen is looked up again instead of being passed in, so the call works on whichever
        // RedeemCreditsFragment is current.
        RedeemCreditsFragment redeem = waitForScreen(activity, RedeemCreditsFragment.class);
        WebView webView = webView(redeem);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        final Dialog choice = ShadowDialog.getLatestDialog();
        ((AlertDialog) choice).getListView().performItemClick(null, 0, 0);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comparison is by identity: any new dialog instance means the server's answer
                // has arrived.
                return ShadowDialog.getLatestDialog() != choice;
            }
        });
        return textOf(ShadowDialog.getLatestDialog());
    }

    /**
     * Throws NullPointerException if the fragment has no view yet.
     */
    private static WebView webView(RedeemCreditsFragment redeem) {
        return (WebView) redeem.getView().findViewById(R.id.redeemcredits_webView);
    }
}
