/*
 * Robolectric test for opening a coupon from the vouchers page. It clicks a row, waits until the
 * coupon pager shows that coupon and has loaded its web page, then checks the offer button's
 * clipboard text and browser intent and the share chooser's short link. Expected values come from
 * posting to the coupon server directly, reusing the list lookups and request helpers of
 * CouponsFragmentTest. The short link is then opened with redirects off so its Location header can
 * be compared with the coupon's link.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.CustomCoupon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.dalvenex.dealbunny.android.fragments.CouponsFragmentTest.listView;
import static com.dalvenex.dealbunny.android.fragments.CouponsFragmentTest.post;
import static com.dalvenex.dealbunny.android.fragments.CouponsFragmentTest.serverCouponIds;
import static com.dalvenex.dealbunny.android.fragments.CouponsFragmentTest.waitForList;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A coupon opened from the vouchers page: its page in the coupon pager, the offer button and sharing. */
@RunWith(RobolectricTestRunner.class)
public class CustomCouponDetailFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Before each test the app starts and the main pager switches to the vouchers tab.
        controller = TestUtil.startApp();
        activity = controller.get();
        waitForScreen(activity, MainPagerFragment.class).getView()
                .findViewById(R.id.menupager_textitem_vouchers).performClick();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theOfferButtonCopiesTheCodeAndOpensTheShopAndShareOffersTheShortLink() throws Exception {
        List<Long> ids = serverCouponIds(1, "");
        waitForList(ids);
        // The second coupon is used so that a pager left on its first page fails the id check.
        long id = ids.get(1);
        JSONObject coupon = serverCoupon(id);

        // The tapped coupon, not the first one, is the pager's page, and its web page loads.
        clickCoupon(id);
        View page = waitForDetail(waitForScreen(activity, CustomCouponPagerFragment.class), id,
                coupon.getJSONObject("coupon_data").getString("item_content_link"));

        page.findViewById(R.id.coupondetail_button).performClick();
        // The first item of the primary clip must carry the coupon's code.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(coupon.getJSONObject("coupon_data").getString("coupon_code"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // getNextStartedActivity removes and returns the next recorded intent, so the offer's view
        // intent must be the first one started after the click.
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals(coupon.getJSONObject("coupon_data").getString("clickout_link"), offer.getDataString());

        // Share asks the short-link service; the chooser offers the short link, which leads to the coupon.
        page.findViewById(R.id.coupondetail_share).performClick();
        // A one-element array lets the callable hand the intent out. The chooser starts only after
        // the short-link service answers, so it is polled.
        final Intent[] chooser = new Intent[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                chooser[0] = shadowOf(activity).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(coupon.getString("coupon_title")));
        // The link is taken as the text after the last line break, so the message must end with it
        // on its own line.
        String shortLink = text.substring(text.lastIndexOf('\n') + 1);
        assertTrue(shortLink, shortLink.startsWith("http://short-links.example/"));
        HttpURLConnection link = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are turned off so the 3xx answer's Location header is read instead of the
        // target page.
        link.setInstanceFollowRedirects(false);
        assertEquals(coupon.getString("coupon_link"), link.getHeaderField("Location"));
        link.disconnect();
    }

    private static void clickCoupon(long couponId) {
        ListView list = listView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CustomCoupon && ((CustomCoupon) item).getId() == couponId) {
                // getChildAt counts only laid-out rows, so the adapter position is shifted by the
                // first visible position to find the row view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for coupon " + couponId);
    }

    /** Waits until the pager's current page is the coupon's detail and has loaded its web page. */
    private static View waitForDetail(final CustomCouponPagerFragment pager, final long couponId, final String url) {
        final View[] page = new View[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the page loads 500 ms after its view
                ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.coupons_pager);
                // For the current index, instantiateItem returns the fragment the adapter already
                // holds, so the check inspects the page on screen.
                Fragment detail = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                page[0] = detail.getView();
                // All three must hold in one poll: the view exists, COUPON_ID matches, and the web
                // view last loaded the coupon's content link.
                return page[0] != null && detail.getArguments().getLong("COUPON_ID") == couponId
                        && url.equals(shadowOf((WebView) page[0].findViewById(R.id.coupondetail_webView)).getLastLoadedUrl());
            }
        });
        return page[0];
    }

    private static JSONObject serverCoupon(long couponId) throws Exception {
        // Only the unfiltered first page is searched, so the coupon must be on it.
        JSONArray coupons = new JSONObject(post("http://www.coupons-portal.example/json-api/coupons",
                "page=1&categories=all&search=&postbucket_name=coupons_bucket"))
                .getJSONObject("results").getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).getLong("coupon_id") == couponId) {
                return coupons.getJSONObject(i);
            }
        }
        throw new AssertionError("no coupon " + couponId);
    }
}
