/*
 * Tests the voucher screen's offline data path. With the static import flag set, opening the
 * screen fills the shop and voucher tables from the bundled assets behind a progress dialog. The
 * first test then searches, taps a shop to open its screen, and redeems a voucher, which shows a
 * notice and opens the link two seconds later. The second test destroys the activity right after
 * opening the screen and checks that the import still completes. Both open the screen through
 * openScreen, so the fragment is committed before waitForScreen looks for it.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline shop search over the bundled assets, and a shop's vouchers. */
@RunWith(RobolectricTestRunner.class)
public class GutscheineFragmentTest {

    /**
     * theFirstImportFinishesAfterTheScreenIsGone destroys this controller itself and sets the
     * field to null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startActivity() {
        // The import flag is static and cleared by the first import; a fresh process starts with it set.
        MainActivity.loadGutscheine = true;
        controller = TestUtil.startApp();
    }

    @After
    public void destroyActivity() {
        // A null controller means the test already destroyed the activity; destroying it again is
        // skipped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstUseImportsTheAssetsAndASearchedShopShowsItsVouchers() throws Exception {
        MainActivity activity = controller.get();
        openScreen(activity);
        View view = waitForScreen(activity, GutscheineFragment.class).getView();

        // The empty shop table is filled from the assets behind a progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is taken as soon as the screen is resumed, while the import is still
        // running, so it must be the progress dialog.
        assertTrue(progress instanceof ProgressDialog);
        waitForToast("Gutscheine aktualisiert");
        assertFalse(progress.isShowing());
        // Three shops and four vouchers are what the bundled assets yield. The GSUCESS flag in
        // prefs marks a finished import.
        assertEquals(3, MainActivity.shopDao.count());
        assertEquals(4, MainActivity.gutscheinDao.count());
        assertTrue(MainActivity.prefs.getBoolean("GSUCESS", false));

        // A search lists the matching shops, then the matching vouchers.
        EditText search = (EditText) view.findViewById(R.id.gutscheine_suche);
        search.setText("modehaus");
        final ListView list = (ListView) view.findViewById(R.id.gutscheine_listView);
        // The count is taken before the search so the check after the pause can show the adapter
        // is unchanged.
        int shown = list.getAdapter().getCount();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search runs in the background; the list the adapter reads changes on the UI thread.
        Thread.sleep(500);
        // An unchanged count after half a second shows the background search did not alter the
        // adapter's list by itself. The new rows appear only during the wait below.
        assertEquals(shown, list.getAdapter().getCount());
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows for "modehaus": the one matching shop first, then its two vouchers.
                return list.getChildCount() == 3;
            }
        });
        assertEquals("Modehaus Berlin", title(list.getChildAt(0)));
        assertEquals("Modehaus Berlin: 10 € Rabatt", title(list.getChildAt(1)));
        assertEquals("Modehaus Berlin: Gratis Versand", title(list.getChildAt(2)));

        // Tapping the shop shows its vouchers by name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View shop = waitForScreen(activity, ShopFragment.class).getView();
        assertEquals("Modehaus Berlin", MainActivity.action_title.getText().toString());
        final ListView vouchers = (ListView) shop.findViewById(R.id.shop_listView);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vouchers.getChildCount() == 3;
            }
        });
        assertEquals(3, vouchers.getAdapter().getCount()); // two vouchers and the footer
        assertEquals("Modehaus Berlin: 10 € Rabatt", voucher(vouchers.getChildAt(0)));
        assertEquals("Modehaus Berlin: Gratis Versand", voucher(vouchers.getChildAt(1)));
        // The no-voucher notice stays hidden because the shop has vouchers.
        assertEquals(View.GONE, shop.findViewById(R.id.shop_no_gutschein).getVisibility());

        // Cancelled within the two seconds, the notice opens nothing.
        vouchers.getChildAt(0).findViewById(R.id.shop_gutschein_entry_einloesen).performClick();
        // Backing out of the notice closes it. Idling the looper past two seconds then shows that
        // no delayed link is opened.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "einlösen" names the shop and opens the voucher's link two seconds later.
        vouchers.getChildAt(0).findViewById(R.id.shop_gutschein_entry_einloesen).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Modehaus Berlin: 10 € Rabatt", ((TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(((TextView) notice.findViewById(R.id.dialog_content)).getText().toString().contains("zu Modehaus Berlin weitergeleitet"));
        // Advancing the main looper by the two seconds runs the delayed step that opens the link.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.gutscheinrausch.de/gutschein/101", link.getDataString());
        // The notice has closed by the time the link is opened.
        assertFalse(notice.isShowing());
    }

    @Test
    public void theFirstImportFinishesAfterTheScreenIsGone() {
        // The screen starts the import and is gone (the activity too) before the import is done.
        openScreen(controller.get());
        // The activity is torn down right after the screen opens, so the import is still running.
        // Nulling the field tells destroyActivity there is nothing left to destroy.
        controller.pause().stop().destroy();
        controller = null;
        // No screen is left to show the toast, so the wait is on the flag the import writes to
        // prefs.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.prefs.getBoolean("GSUCESS", false);
            }
        });
        assertEquals(4, MainActivity.gutscheinDao.count());
    }

    /**
     * The screen is placed on the back stack in the main container.
     */
    private static void openScreen(MainActivity activity) {
        DealbunnyFragmentManager.FragmentTransactionSettings tSettings = new DealbunnyFragmentManager.FragmentTransactionSettings();
        tSettings.setAddToBackStack(true);
        activity.getDealbunnyFragmentManager().replaceFragment(GutscheineFragment.newInstance(), tSettings);
        // Running the pending transactions at once commits the fragment, so waitForScreen can find
        // it without racing the commit.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Shop-screen rows and search-result rows use different layouts, so each has its own helper
     * reading its own title id.
     */
    private static String voucher(View row) {
        return ((TextView) row.findViewById(R.id.shop_gutschein_entry_title)).getText().toString();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.gutschein_entry_title)).getText().toString();
    }
}
