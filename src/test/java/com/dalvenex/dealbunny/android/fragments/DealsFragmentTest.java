/*
 * Robolectric tests for the deals list on the start screen and the screens reached from it: paging
 * with day separators, search with the alarm switch, pull to refresh, the deal pager, the watch
 * list and the comments. Each test starts the app through TestUtil and compares the adapter's deal
 * ids with ids read by posting the app's own form requests to the deals server. Gestures are
 * synthetic touch events with the main looper advanced between moves, and waits poll with
 * TestUtil.waitFor. Further checks read state the app stored in MainActivity's DAOs, preferences
 * and alarm key set.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.views.adapter.DealsAdapter;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deals list on the start screen, the deal pager behind it and the watch list. */
@RunWith(RobolectricTestRunner.class)
public class DealsFragmentTest {

    /**
     * Base address of the deals server; each request path is appended to it.
     */
    private static final String DEALS = "http://www.deals-portal.example";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * No tab is clicked here, because the deals list is what the start screen shows.
     */
    @Before
    public void startApp() {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theStartScreenListsTheServersDealsWithDateSeparatorsAndAddsTheNextPageAtTheEnd() throws Exception {
        // expected is later extended in place with the second page, which must appear below the
        // first.
        final List<Long> expected = serverDealIds(1, "", "");
        waitForList(expected);

        // Scrolling to the end adds the server's second page below the first.
        List<Long> second = serverDealIds(2, "", "");
        // An empty second page would let the paging check pass without any load.
        assertFalse(second.isEmpty());
        scrollToEnd(listView());
        expected.addAll(second);
        waitForList(expected);
        scrollToEnd(listView());
        rowButton(second.get(second.size() - 1), R.id.deals_entry_like); // the last row is shown

        List<Deal> rows = rows();
        // The list must open with a separator for the top deal's day.
        assertTrue(DealsAdapter.SEPARATOR_TYPE_KEY.equals(rows.get(0).getPost_type()));
        // A separator must match the day of the deal after it and differ from the row before it,
        // and two deals in a row must share a day. A deal right after a separator is already
        // covered by the separator's check. For example, deals from days A, A, B must read
        // separator, deal, deal, separator, deal.
        for (int i = 1; i < rows.size(); i++) {
            Deal row = rows.get(i);
            if (DealsAdapter.SEPARATOR_TYPE_KEY.equals(row.getPost_type())) {
                // A separator shows the day of the deal below it, which differs from the one above.
                assertEquals(day(rows.get(i + 1)), day(row));
                assertFalse(day(rows.get(i - 1)).equals(day(row)));
            } else if (!DealsAdapter.SEPARATOR_TYPE_KEY.equals(rows.get(i - 1).getPost_type())) {
                assertEquals(day(rows.get(i - 1)), day(row));
            }
        }
        // The DAO must hold as many deals as both pages list, so each deal is stored once.
        assertEquals(expected.size(), MainActivity.dealDao.count());
    }

    @Test
    public void searchAndRefreshChangeTheListAsTheServerAnswers() throws Exception {
        // The two-argument form asks for page 1.
        waitForList(serverDealIds("", ""));

        // Search, with the deal alarm for the term
        View list = listView();
        EditText search = (EditText) list.findViewById(R.id.searchbox_edit_text);
        search.setText("Kaffee");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList(serverDealIds("", "Kaffee"));
        assertEquals("Kaffee", MainActivity.prefs.getString("LAST_SEARCH", null));
        CompoundButton alarm = (CompoundButton) list.findViewById(R.id.searchbox_alarm_switch);
        // setChecked changes the state without a click, and the switch's change listener must
        // still update searchAlarmKeys.
        alarm.setChecked(true);
        assertTrue(MainActivity.searchAlarmKeys.contains("Kaffee"));
        alarm.setChecked(false);
        assertFalse(MainActivity.searchAlarmKeys.contains("Kaffee"));
        // Clearing the search must bring back the unfiltered first page.
        list.findViewById(R.id.searchbox_delete).performClick();
        waitForList(serverDealIds("", ""));

        // Pull to refresh shows a comment written meanwhile
        final long dealId = serverDealIds("", "").get(0);
        // A comment is added to the top deal at the server between loads, so only a refresh can
        // bring the new count into the app.
        post(DEALS + "/json-api/write/comment", "do=addComment&post_id=" + dealId
                + "&message=Test&user_id=0&password_hash=&guest_name=Tester&comment_parent_id=0");
        // The server sends comment_count as a string, so it is parsed before comparing.
        final int comments = Integer.parseInt(serverDeal(dealId).getJSONObject("post_data").getString("comment_count"));
        // The spinner calls its listener at the end of an animation that Robolectric does not
        // run, so the listener is called as the pull's end would.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) DealsFragment.newInstance().getView()
                .findViewById(R.id.deals_swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // Polls the stored deal until the refresh has written the server's count into it.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.dealDao.load(dealId).getComment_count() == comments;
            }
        });
    }

    @Test
    public void aDealOpensInItsPagerMarkedAsReadAndSwipingShowsTheNextDeal() throws Exception {
        List<Long> ids = serverDealIds("", "");
        waitForList(ids);

        clickDeal(listView(), ids.get(0));
        DealsPagerFragment pager = waitForScreen(activity, DealsPagerFragment.class);
        // The open flag is stored once the pager appears, before the detail page has loaded.
        assertTrue(MainActivity.dealMetaDao.load(ids.get(0)).getOpened());
        waitForDetail(pager, ids.get(0));

        // A right-to-left swipe moves the pager to the next deal, which is the second id of the
        // list.
        swipeLeft(pager.getView().findViewById(R.id.deals_pager));
        waitForDetail(pager, ids.get(1));
    }

    @Test
    public void likingPutsADealOnTheWatchListWhichOpensTheSamePagerAndTheCommentCountOpensTheComments() throws Exception {
        final List<Long> ids = serverDealIds("", "");
        waitForList(ids);
        // The watch list opens on the tab last chosen (static); an earlier test may have left coupons.
        FavoritFragment.pagerIndex = 0;

        // Like the second deal, then open the watch list and the deal from there
        rowButton(ids.get(1), R.id.deals_entry_like).performClick();
        assertNotNull(MainActivity.dealFavoriteDao.load(ids.get(1)));
        // The heart shows as activated only after the row is bound again, so the test polls.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowButton(ids.get(1), R.id.deals_entry_like).isActivated();
            }
        });
        // Clicking MainActivity's itemFavorit view opens the watch list, where the liked deal must
        // be listed.
        MainActivity.itemFavorit.performClick();
        FavoritFragment favorites = waitForScreen(activity, FavoritFragment.class);
        clickDeal((ListView) favorites.getView().findViewById(R.id.favorit_listView), ids.get(1));
        waitForDetail(waitForScreen(activity, DealsPagerFragment.class), ids.get(1));

        // Back on the list: unlike, and the comment count opens the comments
        activity.onBackPressed();
        activity.onBackPressed();
        waitForScreen(activity, MainPagerFragment.class);
        rowButton(ids.get(1), R.id.deals_entry_like).performClick();
        assertNull(MainActivity.dealFavoriteDao.load(ids.get(1)));
        rowButton(ids.get(0), R.id.deals_entry_comments).performClick();
        CommentsFragment comments = waitForScreen(activity, CommentsFragment.class);
        // The comments screen gets the deal id as the int argument POSTID; intValue narrows the
        // long id to compare.
        assertEquals(ids.get(0).intValue(), comments.getArguments().getInt("POSTID"));
    }

    // --- the list ---

    private static ListView listView() {
        return (ListView) DealsFragment.newInstance().getView().findViewById(R.id.deals_listView);
    }

    /** The rows of the list, separators included, header and footer left out. */
    private static List<Deal> rows() {
        List<Deal> rows = new ArrayList<Deal>();
        ListAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Separators are Deal objects too, so they are kept; items of other types are dropped.
            if (adapter.getItem(i) instanceof Deal) {
                rows.add((Deal) adapter.getItem(i));
            }
        }
        return rows;
    }

    private static List<Long> dealIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Deal row : rows()) {
            // Separators are told apart by their post type and left out, so only real deal ids are
            // compared.
            if (!DealsAdapter.SEPARATOR_TYPE_KEY.equals(row.getPost_type())) {
                ids.add(row.getId());
            }
        }
        return ids;
    }

    private static void waitForList(final List<Long> expected) {
        // An empty expectation is rejected, because it would match the list before anything has
        // loaded.
        assertTrue(expected.size() > 0);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DealsFragment.newInstance().getView() != null && expected.equals(dealIds());
            }
        });
    }

    private static DateTime day(Deal deal) {
        // Uses the post date at midnight in the default zone, so deals posted on the same calendar
        // day compare equal.
        return new DateTime(deal.getPost_date()).withTimeAtStartOfDay();
    }

    /** Fingers moving up over the list until its last row shows, as a user scrolls to the end. */
    private static void scrollToEnd(ListView list) {
        // Each pass drags up from 10 px above the bottom by the list height minus 20 px, in ten
        // steps 20 ms apart. For example, an 800 px list goes from y 790 to y 10. At most 20
        // passes run.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            long downTime = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f, y = list.getHeight() - 10, distance = list.getHeight() - 20;
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 10; step++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, x, y - distance, 0));
            // A second of idle time after lifting the finger lets the scroll and any load it
            // starts go ahead.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static void clickDeal(ListView list, long dealId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Deal && Long.valueOf(dealId).equals(((Deal) item).getId())) {
                // A null view is passed, so the click also works for rows that are not laid out.
                list.performItemClick(null, i, dealId);
                return;
            }
        }
        throw new AssertionError("no row for deal " + dealId);
    }

    /** A button of the deal's row as the list shows it. */
    private static View rowButton(final long dealId, final int buttonId) {
        final View[] found = new View[1];
        // Unlike the coupon test's version, this polls until the row is laid out. If more than one
        // child matches, the last one found is returned.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = listView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View button = list.getChildAt(i).findViewById(buttonId);
                    if (button != null && button.getTag() instanceof Deal && ((Deal) button.getTag()).getId() == dealId) {
                        found[0] = button;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A finger moving from the right edge of the view to its left edge. */
    private static void swipeLeft(View view) {
        long downTime = SystemClock.uptimeMillis();
        // Starts 10 px inside the right edge and moves left by the width minus 20 px in ten steps
        // 20 ms apart, ending 10 px inside the left edge. Nothing is idled after ACTION_UP;
        // waitForDetail advances the looper.
        float x = view.getWidth() - 10, y = view.getHeight() / 2f, distance = view.getWidth() - 20;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x - distance * step / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x - distance, y, 0));
    }

    /** Waits until the pager's current page is the detail of the deal and loads its page. */
    private static void waitForDetail(final DealsPagerFragment pager, final long dealId) {
        // The deal is read once before polling, and its guid is the URL the detail must load.
        final Deal deal = MainActivity.dealDao.load(dealId);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The detail loads its page 100 ms after it is shown.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.deals_pager);
                Fragment page = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                // A page with no view yet, or one for another DEALID, means the pager has not
                // settled on the deal.
                if (page.getView() == null || page.getArguments().getLong("DEALID") != dealId) {
                    return false;
                }
                WebView webView = (WebView) page.getView().findViewById(R.id.dealdetail_webView);
                return deal.getGuid().equals(shadowOf(webView).getLastLoadedUrl());
            }
        });
    }

    // --- the replacement server, asked directly ---

    private static List<Long> serverDealIds(String categories, String search) throws Exception {
        return serverDealIds(1, categories, search);
    }

    private static List<Long> serverDealIds(int page, String categories, String search) throws Exception {
        JSONArray posts = serverDeals(page, categories, search);
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < posts.length(); i++) {
            ids.add(Long.parseLong(posts.getJSONObject(i).getString("post_id")));
        }
        return ids;
    }

    private static JSONObject serverDeal(long dealId) throws Exception {
        // Only the unfiltered first page is searched, so the deal must be on it.
        JSONArray posts = serverDeals(1, "", "");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("post_id").equals(String.valueOf(dealId))) {
                return posts.getJSONObject(i);
            }
        }
        throw new AssertionError("no deal " + dealId);
    }

    private static JSONArray serverDeals(int page, String categories, String search) throws Exception {
        // An empty category is sent as all, the search word is URL-encoded, and only posts of type
        // post are asked for.
        return new JSONObject(post(DEALS + "/json-api/posts", "page=" + page + "&categories="
                + ("".equals(categories) ? "all" : categories) + "&search=" + URLEncoder.encode(search, "UTF-8")
                + "&postbucket_name=deals_bucket&post_type=post"))
                .getJSONObject("results").getJSONArray("posts");
    }

    private static String post(String url, String body) throws Exception {
        // Writes the body as UTF-8 form data, then reads the answer in 8 KB chunks until read
        // returns -1 and decodes it as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        in.close();
        return answer.toString("UTF-8");
    }
}
