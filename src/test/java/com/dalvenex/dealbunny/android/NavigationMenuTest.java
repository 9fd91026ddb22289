/*
 * Drives MainActivity's side menu under Robolectric. It starts the app with an empty user table,
 * opens the menu with the action bar's menu button, and checks the logged-out header and the item
 * titles. It then closes the menu with back and follows two items. After each click the main
 * looper is idled for one second, so posted work and fragment transactions finish before the
 * assertions read the state. The menu and its items are reached through MainActivity's static
 * fields.
 */
package com.dalvenex.dealbunny.android;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.fragments.FAQFragment;
import com.dalvenex.dealbunny.android.fragments.MainPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationMenuTest {

    @Test
    public void menuButtonOpensTheSideMenuItsItemsLeadOnAndBackClosesIt() {
        // With no stored user the header must show the login button and hide the logged-in block,
        // as the checks after the first opening expect.
        MainActivity.userDao.deleteAll();
        MainActivity activity = TestUtil.startApp().get();
        NavigationMenu menu = MainActivity.navigationMenu;
        assertFalse(menu.isOpened());
        // While closed, the menu's scroll view has no parent; opening attaches it to the menu
        // itself, so the parent also serves as an open or closed test.
        assertNull(menu.getScrollViewLeftMenu().getParent());

        openByMenuButton(activity);
        assertSame(menu, menu.getScrollViewLeftMenu().getParent());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_login).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_logedin).getVisibility());
        ViewGroup items = (ViewGroup) menu.findViewById(R.id.layout_left_menu);
        int[] titles = {R.string.menu_current_deals, R.string.menu_current_vouchers, R.string.menu_watch_list,
                R.string.menu_categories, R.string.menu_settings, R.string.menu_help_faq, R.string.menu_contact};
        // The child count must equal the seven titles, so an added or removed item fails here
        // before the title loop compares texts by position.
        assertEquals(titles.length, items.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(activity.getString(titles[i]),
                    ((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());

        // Back with the menu open must close the menu rather than the activity, which isFinishing
        // staying false confirms.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(menu.isOpened());
        assertNull(menu.getScrollViewLeftMenu().getParent());
        assertFalse(activity.isFinishing());

        openByMenuButton(activity);
        // One item click must both replace the fragment in the main container and close the menu;
        // both are checked after idling.
        MainActivity.itemHelpFAQ.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_main_container);
        assertTrue(shown instanceof FAQFragment);
        assertFalse(menu.isOpened());
        assertNull(menu.getScrollViewLeftMenu().getParent());

        // From a screen that covers the pager, the vouchers item shows the pager on its vouchers page.
        openByMenuButton(activity);
        MainActivity.itemCurrentVouchers.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_main_container);
        assertTrue(shown instanceof MainPagerFragment && shown.isVisible());
        // The pager must be on index 1 after the click, not merely visible again on whatever page
        // it had before.
        assertEquals(1, ((ViewPager) shown.getView().findViewById(R.id.menupager_menu_pager)).getCurrentItem());
    }

    private static void openByMenuButton(MainActivity activity) {
        // The button sits in the action bar's custom view, so this click goes through the same
        // listener a tap would use; the helper asserts the menu opened before returning.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_menu).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MainActivity.navigationMenu.isOpened());
    }
}
