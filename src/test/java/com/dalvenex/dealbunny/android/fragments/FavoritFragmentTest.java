/*
 * Checks the watch list reached from the side menu. Once the deals and coupons pages have filled
 * their static lists, the test likes two deals and two coupons. The watch list's deals tab and
 * coupons tab must then each show exactly those items. A row's heart button must ask for
 * confirmation and remove the item from its favourites table only after a yes. Clicking the
 * remaining coupon opens the coupon pager on that coupon's page. The helpers answer the dialog,
 * read item ids from the list adapter, and find a row's button through the item kept in its tag.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.database.CustomCoupon;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.views.adapter.DealsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch list ("Merkliste") from the side menu: its deals and coupons tabs. */
@RunWith(RobolectricTestRunner.class)
public class FavoritFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The watch list keeps its tab and last detail in static fields.
        FavoritFragment.pagerIndex = 0;
        FavoritFragment.lastDetailCouponId = 0;
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void bothTabsListTheSavedItemsAndTheHeartRemovesOneAfterTheConfirmation() {
        // Two deals and two coupons liked on the pages of the main pager (the coupons page is loaded beside the first).
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each list needs at least two entries because the test takes the first two of
                // each.
                return DealsFragment.dealsList.size() >= 2 && CouponsFragment.couponsListOfCouponsFragmentStatic.size() >= 2;
            }
        });
        Deal deal1 = DealsFragment.dealsList.get(0), deal2 = DealsFragment.dealsList.get(1);
        CustomCoupon coupon1 = CouponsFragment.couponsListOfCouponsFragmentStatic.get(0);
        CustomCoupon coupon2 = CouponsFragment.couponsListOfCouponsFragmentStatic.get(1);
        // like is called on new fragment instances, not on the pages the pager shows.
        DealsFragment.newInstance().like(deal1);
        DealsFragment.newInstance().like(deal2);
        CouponsFragment.newInstance().like(coupon1);
        CouponsFragment.newInstance().like(coupon2);

        MainActivity.itemFavorit.performClick();
        View screen = waitForScreen(activity, FavoritFragment.class).getView();
        ListView list = (ListView) screen.findViewById(R.id.favorit_listView);

        // Deals tab, with a date row heading the list; "Nein" keeps the deal, "Ja" removes it.
        assertTrue(DealsAdapter.SEPARATOR_TYPE_KEY.equals(((Deal) list.getAdapter().getItem(0)).getPost_type()));
        // Compared as sets because the order of the two deals is not what is checked.
        assertEquals(new HashSet<Long>(Arrays.asList(deal1.getId(), deal2.getId())), new HashSet<Long>(ids(list)));
        rowButton(list, deal1.getId(), R.id.deals_entry_like).performClick();
        confirm("Nein");
        // After "Nein" the favourite record still loads by the deal's id.
        assertNotNull(MainActivity.dealFavoriteDao.load(deal1.getId()));
        rowButton(list, deal1.getId(), R.id.deals_entry_like).performClick();
        confirm("Ja");
        assertNull(MainActivity.dealFavoriteDao.load(deal1.getId()));
        // The list itself must now hold only deal2, so the adapter was refreshed as well as the
        // table.
        assertEquals(Arrays.asList(deal2.getId()), ids(list));

        // Coupons tab
        screen.findViewById(R.id.favorit_coupons).performClick();
        // The same ListView object is read again, so the tab click has to change what this view
        // shows.
        assertEquals(new HashSet<Long>(Arrays.asList(coupon1.getId(), coupon2.getId())), new HashSet<Long>(ids(list)));
        rowButton(list, coupon1.getId(), R.id.couponlist_entry_like).performClick();
        confirm("Ja");
        assertNull(MainActivity.customCouponFavoriteDao.load(coupon1.getId()));
        assertEquals(Arrays.asList(coupon2.getId()), ids(list));

        // A saved coupon opens on its own page of the coupon pager.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        CustomCouponPagerFragment pager = waitForScreen(activity, CustomCouponPagerFragment.class);
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.coupons_pager);
        // instantiateItem on the current index gives the object for that position, here cast to
        // the page fragment so its arguments can be read.
        Fragment page = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        assertEquals(coupon2.getId().longValue(), page.getArguments().getLong("COUPON_ID"));
    }

    /** Answers the confirmation dialog with the named button. */
    private static void confirm(String answer) {
        // Takes the most recently shown dialog, so this must run right after the click that opens
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Von deiner Merkliste entfernen ?", shadowOf(dialog).getMessage().toString());
        // Any answer other than "Ja" selects the negative button; an unknown word then fails the
        // label assert on the next line.
        int which = "Ja".equals(answer) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        assertEquals(answer, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        // Runs work the click posted to the main looper, so the removal has happened before the
        // caller's next check.
        ShadowLooper.idleMainLooper();
    }

    /** The ids of the deals or coupons the list shows, date rows left out. */
    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<Long>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Date rows are Deal objects with the separator post type, so they need the extra
            // check. Items of any other type are dropped.
            if (item instanceof Deal && !DealsAdapter.SEPARATOR_TYPE_KEY.equals(((Deal) item).getPost_type())) {
                ids.add(((Deal) item).getId());
            } else if (item instanceof CustomCoupon) {
                ids.add(((CustomCoupon) item).getId());
            }
        }
        return ids;
    }

    /** A button of the row showing the deal or coupon with the id. */
    private static View rowButton(ListView list, long id, int buttonId) {
        // Runs posted updates, such as a refreshed list, before the children are read.
        ShadowLooper.idleMainLooper();
        // Only the children currently laid out are searched, so an item scrolled out of view
        // counts as not shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(buttonId);
            // A row without that button yields a null tag and is skipped.
            Object tag = button == null ? null : button.getTag();
            // The button's tag holds the row's Deal or CustomCoupon, which is how a row is matched
            // to the id.
            if (tag instanceof Deal && ((Deal) tag).getId() == id || tag instanceof CustomCoupon && ((CustomCoupon) tag).getId() == id) {
                return button;
            }
        }
        throw new AssertionError("no row shown for " + id);
    }
}
