/*
 * Drives the navigation menu through Robolectric by sending synthetic touch gestures to the
 * activity's decor view. After each gesture it checks whether the menu is open, whether the left
 * menu's scroll view is attached, whether the shadow is visible and how the content view is
 * scaled. The private touch helper builds every gesture as a down event, ten moves and an up
 * event, idling the main looper between steps.
 */
package com.special.ResideMenu;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.NavigationMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResideMenuTest {

    @Test
    public void aSwipeFromTheLeftEdgeOpensTheMenuAndATapOnTheContentBesideItClosesIt() {
        MainActivity activity = TestUtil.startApp().get();
        View window = activity.getWindow().getDecorView();
        NavigationMenu menu = MainActivity.navigationMenu;
        View shadow = menu.findViewById(R.id.iv_shadow);
        int width = window.getWidth();

        // A swipe starting away from the edge belongs to the content.
        touch(window, width / 2f, width - 10f);
        assertFalse(menu.isOpened());
        assertNull(menu.getScrollViewLeftMenu().getParent());
        assertEquals(View.GONE, shadow.getVisibility());

        // Starting 5 px from the left edge and dragging to mid-screen makes the same motion count
        // as an opening swipe.
        touch(window, 5f, width / 2f);
        assertTrue(menu.isOpened());
        assertEquals(menu, menu.getScrollViewLeftMenu().getParent());
        assertEquals(View.VISIBLE, shadow.getVisibility());
        assertTrue(menu.getViewActivity().getScaleX() < 1f);

        // Equal start and end make a tap, which lands on the scaled content showing beside the
        // open menu.
        touch(window, width - 10f, width - 10f);
        assertFalse(menu.isOpened());
        assertNull(menu.getScrollViewLeftMenu().getParent());
        assertEquals(View.GONE, shadow.getVisibility());
        assertEquals(1f, menu.getViewActivity().getScaleX(), 0f);

        // Over the empty watch list, which takes no touches, the swipe opens the menu too.
        MainActivity.itemFavorit.performClick();
        // Idling lets the switch to the watch list finish before the next swipe is sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(window, 5f, width / 2f);
        assertTrue(menu.isOpened());
    }

    /** A finger put down at fromX and moved horizontally to toX (a tap where both are equal). */
    private static void touch(View window, float fromX, float toX) {
        float y = window.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Each step moves a tenth of the distance, so going from 5 to 240 puts step 1 at 28.5 and
        // step 10 at 240. The 20 ms idle before each move advances the event times, which spreads
        // the gesture over 200 ms.
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            window.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, toX, y, 0));
        // A full second of idling lets the open or close animation settle before the caller
        // asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
