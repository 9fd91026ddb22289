/*
 * Opens the help entry of the side menu and checks that the FAQ screen sets the title bar. It then
 * takes the URL the screen's web view last loaded, downloads that page again, and checks that it
 * contains a known FAQ question.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.webkit.WebView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.download;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FAQFragmentTest {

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
    public void helpItemOfTheSideMenuShowsTheServersFaqPage() throws Exception {
        MainActivity activity = controller.get();
        // The side-menu entry is a static view of MainActivity, clicked directly as a user's tap
        // would.
        MainActivity.itemHelpFAQ.performClick();
        FAQFragment faq = waitForScreen(activity, FAQFragment.class);
        assertEquals(activity.getString(R.string.menu_help_faq), MainActivity.action_title.getText().toString());

        // Robolectric's WebView shadow renders nothing, so the test reads the URL the fragment
        // asked it to load and fetches that page itself.
        String url = shadowOf((WebView) faq.getView().findViewById(R.id.faq_webView)).getLastLoadedUrl();
        assertTrue(download(url).contains("Was sind Credits?"));
    }
}
