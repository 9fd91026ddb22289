package com.dalvenex.dealbunny.android.services;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.Category;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.fragments.DealsPagerFragment;
import com.dalvenex.dealbunny.android.database.DealMeta;
import com.dalvenex.dealbunny.android.provider.MyWidgetProvider;
import com.android.internal.widget.IRemoteViewsFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: provider update, the service's reload from the server, the list rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateWidgetServiceTest.RecordingJobScheduler.class)
public class UpdateWidgetServiceTest {

    /** The system's job scheduler, keeping the work the app enqueues so the test can hand it on. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    @Test
    public void updateLoadsTheNewestDealsIntoTheListAndARowOpensItsDeal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app is not running: no API client yet, and the database of an earlier use holds an
        // old deal and the "opened" flags of two deals, one stale for more than 30 days.
        JSONArray posts = serverPosts();
        long newest = Long.parseLong(posts.getJSONObject(0).getString("post_id"));
        long oldest = Long.parseLong(posts.getJSONObject(4).getString("post_id"));
        Date newestDate = germanDate(posts.getJSONObject(0).getString("post_date"));
        Date oldestDate = germanDate(posts.getJSONObject(4).getString("post_date"));
        MainActivity.apiClient = null;
        MainActivity.helper = null;
        MainActivity.initDatabase(app);
        Deal gone = new Deal();
        gone.setId(1L);
        MainActivity.dealDao.insert(gone);
        MainActivity.dealMetaDao.insertOrReplace(new DealMeta(oldest, new Date(oldestDate.getTime() - 31L * 24 * 3600 * 1000), true));
        MainActivity.dealMetaDao.insertOrReplace(new DealMeta(newest, new Date(newestDate.getTime() - 29L * 24 * 3600 * 1000), true));
        UpdateWidgetService.dealBitmaps.clear();
        RecordingJobScheduler.work.clear();
        androidImageContent();

        // The launcher places the widget; its provider enqueues the update for the service.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        assertEquals(1, RecordingJobScheduler.work.size());
        final Intent work = RecordingJobScheduler.work.get(0).getIntent();
        assertArrayEquals(new int[]{widgetId}, work.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // The system starts the service and runs the work on a worker thread.
        final UpdateWidgetService service = Robolectric.buildService(UpdateWidgetService.class, work).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleWork(work);
            }
        });
        worker.start();
        worker.join(15000);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UpdateWidgetService.dealBitmaps.size() == 5;
            }
        });

        // The server's page replaced the stored deals; the stale flag was reset to the deal's date.
        assertNull(MainActivity.dealDao.load(1L));
        assertEquals(posts.length(), MainActivity.dealDao.count());
        DealMeta stale = MainActivity.dealMetaDao.load(oldest);
        assertFalse(stale.getOpened());
        assertEquals(oldestDate, stale.getPost_date());
        assertTrue(MainActivity.dealMetaDao.load(newest).getOpened());

        // The launcher shows the service's views in its host view, on its own main thread; the
        // widget's list shows the five deals, newest first.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        AdapterViewFlipper flipper = (AdapterViewFlipper) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_viewFlipper);
        Adapter rows = flipper.getAdapter();
        assertEquals(5, rows.getCount());
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm 'Uhr'");
        for (int i = 0; i < 5; i++) {
            JSONObject post = posts.getJSONObject(i);
            View row = rows.getView(i, null, flipper);
            assertEquals((i + 1) + ".) " + post.getString("post_title"), text(row, R.id.widget_item_title));
            assertEquals(shown.format(germanDate(post.getString("post_date"))), text(row, R.id.widget_item_date));
        }

        // A tap on the second row: the launcher's list shows the row as the widget's
        // RemoteViewsService hands it out (marked as a list item), and the tap merges the row's
        // fill-in intent into the list's template.
        Intent adapterIntent = new Intent(app, WidgetService.class);
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(WidgetService.class, adapterIntent).create().get().onBind(adapterIntent));
        FrameLayout item = (FrameLayout) flipper.getChildAt(0);
        item.removeAllViews();
        item.addView(factory.getViewAt(1).apply(app, item));
        item.findViewById(R.id.widget_item_click).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        long second = Long.parseLong(posts.getJSONObject(1).getString("post_id"));
        assertEquals(second, opened.getLongExtra("DEALID", 0));

        // With category 3 on and 13 off, only the deals of category 3 are listed ("!13," holds a 3).
        MainActivity.catDao.insertOrReplace(new Category(3L, "Elektronik", 0, 0, 1, true));
        MainActivity.catDao.insertOrReplace(new Category(13L, "Mode", 0, 0, 0, false));
        factory.onDataSetChanged();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            JSONArray categories = posts.getJSONObject(i).getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                if (categories.getJSONObject(j).getInt("term_id") == 3) {
                    expected.add(posts.getJSONObject(i).getString("post_title"));
                }
            }
        }
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            listed.add(text(factory.getViewAt(i).apply(app, item), R.id.widget_item_title).replaceFirst("^\\d+\\.\\) ", ""));
        }
        assertEquals(expected, listed);

        // The app, started by the tap, opens the deal's detail pager on that deal.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
        final MainActivity activity = controller.get();
        final Fragment[] screen = new Fragment[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                screen[0] = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_main_container);
                return screen[0] instanceof DealsPagerFragment && screen[0].isResumed();
            }
        });
        ViewPager pager = (ViewPager) screen[0].getView().findViewById(R.id.deals_pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(second, page.getArguments().getLong("DEALID"));
        controller.pause().stop().destroy();
    }

    /**
     * Android answers URL.getContent() of an image with the response stream, which the service
     * decodes; the JVM has image handlers of its own, so it is given Android's answer (the factory
     * can be set once per JVM).
     */
    private static void androidImageContent() {
        try {
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String mimetype) {
                    if (!mimetype.startsWith("image/")) {
                        return null;
                    }
                    return new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Date germanDate(String date) throws Exception {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return server.parse(date);
    }

    /** The server's first page of deals, newest first, as the widget asks for it. */
    private static JSONArray serverPosts() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.deals-portal.example/json-api/posts").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("page=1&categories=all&search=&postbucket_name=deals_bucket&post_type=post".getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(body.toString("UTF-8")).getJSONObject("results").getJSONArray("posts");
    }
}
