/*
 * Tests the promotions page of the main pager for a logged-in user. The test first fetches the
 * coupons portal's campaign posts itself with CouponsFragmentTest.post. From them it builds the
 * expected item ids: the campaign post ids in server order, then -1 for each of the three outside
 * offers. It waits until the page's list shows exactly those ids with loading hidden. It then
 * checks rows of both campaign templates, a promotion without data, and the offers' texts. Last,
 * it checks that tapping the lazy offer opens a tracking link with the user id filled in.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.CustomPromotion;
import com.dalvenex.dealbunny.android.views.adapter.PromotionAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.CouponsFragmentTest.post;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promotions page of the main pager. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        // The list is static, so it is emptied before the app starts to keep earlier tests'
        // entries out of the expected ids.
        PromotionsFragment.promotionsList.clear();
        controller = TestUtil.startApp();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w360dp") // a picture row as wide as the list is then not the layout's 160 dp high
    public void thePromotionsPageListsTheCampaignsOfTheCouponsPortalFollowedByTheConfirmedOffers() throws Exception {
        MainActivity activity = controller.get();
        // A logged-in user is needed so the offer's tracking link gets a user id.
        logInNewUser(activity, "angebote" + System.nanoTime(), "angebote-pw");
        // Leaves the profile that logInNewUser ends on and returns to the main pager.
        activity.onBackPressed();
        // Asks the server directly for the first page of campaigns, with an empty user_id, so the
        // expected order is the server's own.
        JSONObject answer = new JSONObject(post("http://www.coupons-portal.example/json-api/posts",
                "page=1&categories=all&search=&postbucket_name=campaign_bucket&post_type=op_campaign&user_id="));
        assertTrue(answer.getBoolean("annecy")); // so the outside offers are added
        final JSONArray posts = answer.getJSONObject("results").getJSONArray("posts");
        final List<Long> expected = new ArrayList<Long>();
        for (int i = 0; i < posts.length(); i++) {
            expected.add(posts.getJSONObject(i).getLong("post_id"));
        }
        // the seed's two plain offers, then its lazy offer that the lazy call confirms (not the other one)
        expected.addAll(Arrays.asList(-1L, -1L, -1L));

        waitForScreen(activity, MainPagerFragment.class).getView()
                .findViewById(R.id.menupager_textitem_promotions).performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page may not be built yet, and its list counts only once the loading wrapper
                // is gone.
                View page = PromotionsFragment.newInstance().getView();
                if (page == null || page.findViewById(R.id.loading_wrapper).getVisibility() != View.GONE) {
                    return false;
                }
                List<Long> ids = new ArrayList<Long>();
                ListAdapter adapter = list().getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    ids.add(adapter.getItemId(i));
                }
                // List equality checks order as well as ids, so the campaigns must come first and
                // the three offers after them.
                return expected.equals(ids);
            }
        });

        // Rows of the text templates show title, subtitle and highlight.
        ListView list = list();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            JSONObject data = post.getJSONObject("post_data");
            assertEquals(post.getString("post_title"), ((CustomPromotion) list.getAdapter().getItem(i)).getPostTitle());
            View row = list.getAdapter().getView(i, null, list);
            // A nonzero show_campaignCell2 selects the text template; zero selects the picture
            // template.
            if (data.getInt("show_campaignCell2") != 0) {
                assertEquals(post.getString("post_title"), text(row, R.id.promotionslist_entry_title));
                assertEquals(data.getString("subtitle"), text(row, R.id.promotionslist_entry_time));
                assertEquals(data.getString("highlight"), text(row, R.id.promotionslist_entry_special));
            } else {
                // The picture template keeps the picture's aspect ratio over the list's width.
                assertTrue(list.getWidth() > 0);
                // The height is the list width times image_height over image_width, with integer
                // division after the product. For example, a 720 px wide list and a 1200 by 600
                // image give 720 * 600 / 1200 = 360.
                assertEquals(list.getWidth() * data.getInt("image_height") / data.getInt("image_width"),
                        row.findViewById(R.id.promotionslist_entry_image).getLayoutParams().height);
            }
        }
        // A promotion without post data still gets a row.
        assertNotNull(new PromotionAdapter(Arrays.asList(new CustomPromotion())).getView(0, null, list));
        String[][] offers = {{"Spiele-App installieren", "120 Credits"}, {"Umfrage beantworten", "40 Credits"},
                {"Musikdienst testen", "200 Credits"}};
        for (int i = 0; i < offers.length; i++) {
            // The offer rows follow the campaign rows, so offer i is at position posts.length() +
            // i.
            View row = list.getAdapter().getView(posts.length() + i, null, list);
            assertEquals(offers[i][0], text(row, R.id.promotionslist_entry_title));
            assertEquals(offers[i][1], text(row, R.id.promotionslist_entry_special));
        }

        // A logged-in tap opens the offer's tracking link with the user id filled in.
        int lazyRow = posts.length() + 2;
        list.performItemClick(null, lazyRow, list.getAdapter().getItemId(lazyRow));
        String opened = shadowOf(activity).getNextStartedActivity().getDataString();
        // The link must keep its click-endpoint prefix, carry this user's id, and have no unfilled
        // brace placeholder left.
        assertTrue(opened, opened.startsWith("https://api.annecy.media/click/903?advertiser_id="));
        assertTrue(opened, opened.contains("&user_id=" + MainActivity.apiClient.getUserId(false) + "&click_id="));
        assertFalse(opened, opened.contains("{"));
    }

    /**
     * Looks up the page's list anew on each call, through the same view that the wait above reads.
     */
    private static ListView list() {
        return (ListView) PromotionsFragment.newInstance().getView().findViewById(R.id.promotions_listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
