/*
 * Robolectric tests for the vouchers page. Each test starts the app through TestUtil and switches
 * the main pager to the vouchers tab. It then drives the page with clicks, editor actions,
 * synthetic touch events and listeners read by reflection. Expected coupon ids come from posting
 * the app's own form requests to the coupon server directly, so the checks compare the adapter's
 * ids with what the server returns for a page and search word. Waits poll with TestUtil.waitFor
 * until the list, the loading state or the push service's keyword list match. One test puts a
 * recording client in MainActivity.apiClient and wraps the fragment's static coupon list, so it
 * can check the order of page requests and the thread of each list change.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.costum.android.widget.LoadMoreListView;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomCoupon;

import org.json.JSONArray;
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
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The vouchers page of the main pager: list, search, paging, refresh, deal alarm and watch-list heart. */
@RunWith(RobolectricTestRunner.class)
public class CouponsFragmentTest {

    /**
     * Set in startApp. The alarm test destroys the activity itself and then sets this to null,
     * which is why destroyActivity checks for null before tearing down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test: it waits until the main pager is the shown screen, then clicks its
     * vouchers tab, so every test starts on the coupons page.
     */
    @Before
    public void startApp() throws Exception {
        controller = TestUtil.startApp();
        activity = controller.get();
        waitForScreen(activity, MainPagerFragment.class).getView()
                .findViewById(R.id.menupager_textitem_vouchers).performClick();
    }

    @After
    public void destroyActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theVouchersPageListsSearchesRefreshesAndAsksForTheNextPage() throws Exception {
        // The unfiltered first page is the baseline the list must show before the recording client
        // takes over.
        List<Long> all = serverCouponIds(1, "");
        waitForList(all);
        RecordingClient client = new RecordingClient();
        // Installed only after the first load, so the record starts with the requests this test
        // triggers. The client passes each call on, so real data still arrives.
        MainActivity.apiClient = client;
        // Notes the threads that change the list the list view reads.
        final Set<Thread> changedOn = Collections.synchronizedSet(new HashSet<Thread>());
        // Swaps the fragment's static list for a copy whose add and clear note the calling thread.
        // Other mutators are not overridden and so are not noted.
        CouponsFragment.couponsListOfCouponsFragmentStatic = new ArrayList<CustomCoupon>(CouponsFragment.couponsListOfCouponsFragmentStatic) {
            @Override
            public boolean add(CustomCoupon coupon) {
                changedOn.add(Thread.currentThread());
                return super.add(coupon);
            }

            @Override
            public void clear() {
                changedOn.add(Thread.currentThread());
                super.clear();
            }
        };
        View page = CouponsFragment.newInstance().getView();
        ListView list = listView();

        // Pulling down reloads the first page at once, although the last load is not five minutes old.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.findViewById(R.id.coupons_swipe_refresh_layout);
        // A negative distance drags the finger downward, starting near the top of the layout: this
        // is the pull gesture that starts the spinner.
        swipe(refresh, -400);
        assertTrue(refresh.isRefreshing());
        refreshListener(refresh).onRefresh(); // what the spinner does when its animation ends
        // waitForLoad also requires the spinner to have stopped, so this returns only once the
        // refresh has finished.
        waitForLoad();
        // Each record is the page, a slash and the search word, so "1/" means page 1 with an empty
        // search.
        assertEquals("[1/]", client.requests.toString());
        assertEquals(all, couponIds());
        // The end of the list is reached while a refresh runs: no page is counted, and the
        // refresh's first page is shown once.
        refreshListener(refresh).onRefresh();
        // The load-more call lands while the second refresh still runs. The expected record holds
        // only two page-1 requests, so the fragment must not ask for page 2 here.
        loadMoreListener(list).onLoadMore();
        waitForLoad();
        assertEquals("[1/, 1/]", client.requests.toString());
        // Equal id lists also show that the refresh's rows were not appended a second time.
        assertEquals(all, couponIds());

        // Search, then the delete button brings back the whole list.
        EditText search = (EditText) list.findViewById(R.id.searchbox_edit_text);
        View delete = list.findViewById(R.id.searchbox_delete);
        search.setText("Jacken");
        // IME_ACTION_SEARCH is the action a keyboard's search key sends; the fragment then stores
        // the word under LAST_SEARCH_COUPON.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList(serverCouponIds(1, "Jacken"));
        assertEquals("Jacken", MainActivity.prefs.getString("LAST_SEARCH_COUPON", null));
        delete.performClick();
        waitForList(all);
        // The check passes only if the delete click stores an empty string. A removed key would
        // return the null default and fail.
        waitForLoad();
        assertEquals("", MainActivity.prefs.getString("LAST_SEARCH_COUPON", null));

        // Scrolling to the end asks for page 2, whose coupons are added below and shown.
        int asked = client.requests.size();
        List<Long> more = new ArrayList<Long>(all);
        more.addAll(serverCouponIds(2, ""));
        // Without a non-empty second page, more would equal all and the wait below would pass with
        // no paging at all.
        assertTrue(more.size() > all.size());
        scrollToEnd(list);
        assertTrue("no next page asked for", client.requests.size() > asked);
        assertEquals("2/", client.requests.get(asked));
        waitForList(more);
        waitForLoad();
        // rowButton throws unless the last coupon's row is laid out, so this shows that the
        // appended rows are really displayed.
        scrollToEnd(list);
        rowButton(more.get(more.size() - 1), R.id.couponlist_entry_like);

        // After paging, a new search and the delete button start again at page 1.
        waitForLoad();
        // The sublist from asked on must be exactly one page-1 search and one plain page 1.
        // Neither may continue from the page counter that paging moved to 2.
        asked = client.requests.size();
        search.setText("Jacken");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList(serverCouponIds(1, "Jacken"));
        waitForLoad();
        delete.performClick();
        waitForList(all);
        assertEquals("[1/Jacken, 1/]", client.requests.subList(asked, client.requests.size()).toString());
        // All of it on the UI thread.
        assertEquals(Collections.singleton(Thread.currentThread()), changedOn);
    }

    /**
     * The switch is toggled for a searched word, and the test checks the toast,
     * MainActivity.searchAlarmKeys, the push service's keyword list and the preferences written on
     * stop.
     */
    @Test
    public void theAlarmSwitchStoresTheSearchWordLocallyAndAtThePushService() throws Exception {
        // The push service knows the device once the start has registered it.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.prefs.contains("TOKEN");
            }
        });
        waitForList(serverCouponIds(1, ""));
        EditText search = (EditText) listView().findViewById(R.id.searchbox_edit_text);
        search.setText("Jacken");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList(serverCouponIds(1, "Jacken"));
        // The word must start out absent at the service, or the later presence check would prove
        // nothing.
        assertFalse(serverKeywords().contains("Jacken"));

        CompoundButton alarm = (CompoundButton) listView().findViewById(R.id.searchbox_alarm_switch);
        // performClick toggles the switch the way a tap does, so the app's checked-change handling
        // runs.
        alarm.performClick();
        assertEquals(activity.getString(R.string.deal_search_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.searchAlarmKeys.contains("Jacken"));
        // The service is updated in the background, so the test polls instead of asserting once.
        waitForServerKeyword("Jacken", true);

        alarm.performClick();
        assertFalse(MainActivity.searchAlarmKeys.contains("Jacken"));
        waitForServerKeyword("Jacken", false);

        // The preferences receive the list at latest when the app stops.
        alarm.performClick();
        // Pausing and stopping without destroying lets the preferences be read right after the
        // stop callbacks.
        controller.pause().stop();
        assertTrue(MainActivity.prefs.getString("EINSTELLUNGEN_DEAL_KEYS", "").contains("\"Jacken\""));
        alarm.performClick(); // leaves the shared keyword list as it was
        // Destroying here and nulling controller keeps destroyActivity from pausing and stopping
        // the activity a second time.
        controller.destroy();
        controller = null;
    }

    @Test
    public void theHeartPutsACouponOnTheWatchListAndTakesItOff() throws Exception {
        List<Long> ids = serverCouponIds(1, "");
        waitForList(ids);
        // The second coupon is used so that a match can't come from whatever the first row shows
        // by default.
        long id = ids.get(1);

        rowButton(id, R.id.couponlist_entry_like).performClick();
        // The favorite is written during the click itself, so loading it by id needs no wait.
        assertNotNull(MainActivity.customCouponFavoriteDao.load(id));
        ShadowLooper.idleMainLooper(); // the rows are bound again on the next layout
        // The row is looked up again because rebinding can hand the coupon a different row view.
        assertTrue(rowButton(id, R.id.couponlist_entry_like).isActivated());
        Dialog liked = ShadowDialog.getLatestDialog();
        assertTrue(liked.isShowing());
        // Advancing the main looper two seconds runs the dialog's timed dismissal, which must have
        // happened by then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(liked.isShowing());

        rowButton(id, R.id.couponlist_entry_like).performClick();
        assertNull(MainActivity.customCouponFavoriteDao.load(id));
        ShadowLooper.idleMainLooper();
        assertFalse(rowButton(id, R.id.couponlist_entry_like).isActivated());
    }

    /**
     * Reads SwipeRefreshLayout's private mListener field. If the support library used renames it,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);
    }

    /**
     * Same reflection for LoadMoreListView's private onLoadMoreListener; the test calls it
     * directly to simulate reaching the end while a refresh runs.
     */
    private static LoadMoreListView.OnLoadMoreListener loadMoreListener(ListView list) throws Exception {
        Field listener = LoadMoreListView.class.getDeclaredField("onLoadMoreListener");
        listener.setAccessible(true);
        return (LoadMoreListView.OnLoadMoreListener) listener.get(list);
    }

    /** Waits until no load runs and neither the loading view nor the refresh spinner shows. */
    private static void waitForLoad() {
        // isLoading is static, so getBoolean(null) reads it without an instance. All three
        // conditions must hold in the same poll.
        final View page = CouponsFragment.newInstance().getView();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Field isLoading = CouponsFragment.class.getDeclaredField("isLoading");
                isLoading.setAccessible(true);
                return !isLoading.getBoolean(null)
                        && page.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE
                        && !((SwipeRefreshLayout) page.findViewById(R.id.coupons_swipe_refresh_layout)).isRefreshing();
            }
        });
    }

    /**
     * Polls the push service until the keyword's presence equals present, so it serves both adding
     * and removing.
     */
    private static void waitForServerKeyword(final String keyword, final boolean present) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverKeywords().contains(keyword) == present;
            }
        });
    }

    /** The keywords the push service holds for this device. */
    private static List<String> serverKeywords() throws Exception {
        // token_id is the stored TOKEN, or an empty string when none is stored.
        JSONObject answer = new JSONObject(post("http://push.service-host.example/api",
                "action=getTokenMetaData&meta_key=keywords&token_id=" + MainActivity.prefs.getString("TOKEN", "")));
        List<String> keywords = new ArrayList<String>();
        // optJSONArray gives null when meta_value is missing or not an array; the loop's null
        // check then yields an empty list.
        JSONArray value = answer.optJSONArray("meta_value");
        for (int i = 0; value != null && i < value.length(); i++) {
            keywords.add(value.getString(i));
        }
        return keywords;
    }

    /** The app's client, noting each coupon page it asks for as "page/search". */
    static class RecordingClient extends WpApiClient {
        /**
         * For example, page 2 with no word is noted as "2/", and page 1 with Jacken as "1/Jacken".
         */
        final List<String> requests = new ArrayList<String>();

        RecordingClient() {
            super(org.robolectric.RuntimeEnvironment.getApplication());
        }

        @Override
        public void getCouponByPage(int page, String category, String search, String postbucket_name, WpApiInterface listener) {
            // The request is noted before delegating, so it is counted even if the real call then
            // fails.
            requests.add(page + "/" + search);
            super.getCouponByPage(page, category, search, postbucket_name, listener);
        }
    }

    /** A finger moving up by distance (down for a negative one). */
    private static void swipe(View view, int distance) {
        // Every event reuses one down time, so together they form a single gesture. The finger
        // starts 20 px above the bottom for an upward move, or 20 px below the top for a downward
        // one, and moves in ten equal steps 50 ms apart. For example, distance -400 from y 20
        // passes y 60, 100 and so on up to 420.
        long downTime = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = distance > 0 ? view.getHeight() - 20 : 20;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
        }
        // A last pause before ACTION_UP, then a second of idle time so a fling and any posted work
        // can finish.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y - distance, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Fingers moving up over the list until its last row shows. */
    private static void scrollToEnd(ListView list) {
        // At most 20 swipes of the list height minus 40 px, so a list that never shows its last
        // position can't loop forever.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            swipe(list, list.getHeight() - 40);
        }
    }

    // --- the page ---

    static ListView listView() {
        return (ListView) CouponsFragment.newInstance().getView().findViewById(R.id.coupons_listView);
    }

    /**
     * Adapter items that are not CustomCoupon objects are skipped, so only coupon ids are
     * compared.
     */
    static List<Long> couponIds() {
        List<Long> ids = new ArrayList<Long>();
        ListAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CustomCoupon) {
                ids.add(((CustomCoupon) adapter.getItem(i)).getId());
            }
        }
        return ids;
    }

    static void waitForList(final List<Long> expected) {
        // An empty expectation is rejected, because it would match the list before anything has
        // loaded.
        assertTrue(expected.size() > 0);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view check keeps the poll from failing with a NullPointerException while the
                // page is not created yet.
                return CouponsFragment.newInstance().getView() != null && expected.equals(couponIds());
            }
        });
    }

    /** A button of the coupon's row as the list shows it. */
    static View rowButton(long couponId, int buttonId) {
        // Only rows currently laid out are searched, and the button's tag must be the coupon bound
        // to that row.
        ListView list = listView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(buttonId);
            if (button != null && button.getTag() instanceof CustomCoupon && ((CustomCoupon) button.getTag()).getId() == couponId) {
                return button;
            }
        }
        // Fails at once without waiting, so callers scroll or idle the looper first.
        throw new AssertionError("no row shown for coupon " + couponId);
    }

    // --- the replacement server, asked directly ---

    static List<Long> serverCouponIds(int page, String search) throws Exception {
        // Sends the form fields the app sends: the page, categories=all, the URL-encoded search
        // word and the bucket name. An empty word gives the unfiltered list.
        JSONArray coupons = new JSONObject(post("http://www.coupons-portal.example/json-api/coupons", "page=" + page
                + "&categories=all&search=" + URLEncoder.encode(search, "UTF-8") + "&postbucket_name=coupons_bucket"))
                .getJSONObject("results").getJSONArray("coupons");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < coupons.length(); i++) {
            ids.add(coupons.getJSONObject(i).getLong("coupon_id"));
        }
        return ids;
    }

    static String post(String url, String body) throws Exception {
        // Writes the body as UTF-8 form data, then reads the whole answer into memory in 8 KB
        // chunks and decodes it as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        in.close();
        return answer.toString("UTF-8");
    }
}
