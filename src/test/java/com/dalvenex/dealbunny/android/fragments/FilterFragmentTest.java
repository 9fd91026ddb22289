/*
 * Checks the category filter screen reached from the side menu. Setup waits until a push token is
 * stored and the deals list contains the coffee machine. The test compares the filter rows with
 * the server's category list and switches the household category off. It then expects five places
 * to show that choice: the local category record, the push service's metadata for the token, the
 * widget's rows, the reloaded deals list and a reopened filter screen. openFilter, check and
 * dealTitles are the lookups these steps share.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.Category;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.services.WidgetService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.download;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    private static final String COFFEE_MACHINE = "Kaffeemaschine mit Mahlwerk";   // the only "Haushalt" deal

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = TestUtil.startApp();
        activity = controller.get();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The token is needed later to query the push service's metadata for this device.
                return MainActivity.prefs.contains("TOKEN") && dealTitles().contains(COFFEE_MACHINE);
            }
        });
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void switchingACategoryOffTellsThePushServiceAndFiltersTheDealsAndTheWidget() throws Exception {
        ListView list = openFilter();
        // The expected category names come from the server's settings response, under results and
        // then categories.
        JSONArray served = new JSONObject(download("http://www.deals-portal.example/json-api/write/settings"))
                .getJSONObject("results").getJSONArray("categories");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < served.length(); i++) {
            names.add(served.getJSONObject(i).getString("name"));
        }
        // Sorted because the rows are expected in alphabetical order, one per served category.
        Collections.sort(names);
        // getChildCount counts only laid-out rows, so this holds only while every category fits on
        // the screen.
        assertEquals(names.size(), list.getChildCount());
        for (int i = 0; i < names.size(); i++) {
            assertEquals(names.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.category_filter_entry_name)).getText().toString());
            // Every category starts switched on.
            assertTrue(check(list, names.get(i)).isChecked());
        }

        CompoundButton household = check(list, "Haushalt");
        household.performClick();
        // The checkbox's tag holds its Category, which gives the id used both for the database and
        // for the push key.
        final long id = ((Category) household.getTag()).getId();
        assertFalse(MainActivity.catDao.load(id).getEnabled());
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject meta = new JSONObject(download("http://push.service-host.example/api?action=getTokenMetaData&token_id="
                        + MainActivity.prefs.getString("TOKEN", null))).getJSONObject("data");
                // The push service keeps a cat_<id> flag per category; polling continues until
                // that flag exists and is false.
                return meta.has("cat_" + id) && !meta.getBoolean("cat_" + id);
            }
        });

        // The widget's rows, the newest five deals the start cached, leave the coffee machine out.
        RemoteViewsService.RemoteViewsFactory widget = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent());
        // The factory's rows are loaded here, so getCount is read only after this call.
        widget.onDataSetChanged();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < widget.getCount(); i++) {
            // Each RemoteViews is inflated into a throwaway FrameLayout so its title text can be
            // read.
            View row = widget.getViewAt(i).apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
            rows.add(((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());
        }
        List<String> expected = new ArrayList<String>();
        for (String title : dealTitles().subList(0, 5)) {
            if (!COFFEE_MACHINE.equals(title)) {
                // Numbering runs over the kept titles only. If the coffee machine is the third
                // title, the fourth title becomes "3.) " followed by the title.
                expected.add((expected.size() + 1) + ".) " + title);
            }
        }
        // Four kept rows out of five prove the coffee machine was among the newest five, so the
        // widget check really tests the filter.
        assertEquals(4, expected.size());
        assertEquals(expected, rows);

        // Back on the deals list, it is loaded again without the category.
        activity.onBackPressed();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> titles = dealTitles();
                // The non-empty check keeps a list that is empty during reload from passing the
                // wait.
                return !titles.isEmpty() && !titles.contains(COFFEE_MACHINE);
            }
        });

        // The choice outlasts the next refresh of the categories from the server.
        assertFalse(check(openFilter(), "Haushalt").isChecked());
    }

    private ListView openFilter() {
        MainActivity.itemCategories.performClick();
        final ListView list = (ListView) waitForScreen(activity, FilterFragment.class).getView().findViewById(R.id.filter_listView);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until at least one row is laid out, since callers read the rows through
                // getChildAt.
                return list.getChildCount() > 0;
            }
        });
        return list;
    }

    /**
     * Matches rows by their shown name and throws an AssertionError when no laid-out row has that
     * name.
     */
    private static CompoundButton check(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.category_filter_entry_name)).getText().toString())) {
                return (CompoundButton) row.findViewById(R.id.category_filter_entry_check);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> dealTitles() {
        List<String> titles = new ArrayList<String>();
        // Reads the static list the deals page fills, so it reflects whatever that page last
        // loaded.
        for (Deal deal : DealsFragment.dealsList) {
            titles.add(deal.getPost_title());
        }
        return titles;
    }
}
