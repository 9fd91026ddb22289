package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.costum.android.widget.LoadMoreListView;
import com.dalvenex.dealbunny.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CouponsPagingTest {

    private int loadMoreCalls;

    @Test
    public void theCouponListAsksForTheNextPageOnceAtItsEndAndAgainOnlyAfterCompletion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_coupons, null);
        activity.setContentView(view);
        view.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
        LoadMoreListView list = (LoadMoreListView) view.findViewById(R.id.coupons_listView);
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreCalls++;
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        addPage(adapter);
        list.setAdapter(adapter);
        ShadowLooper.idleMainLooper();

        // Laying out the first page and scrolling within it ask for nothing.
        swipe(list, 100);
        assertEquals(0, loadMoreCalls);

        scrollToEnd(list);
        assertEquals(1, loadMoreCalls);

        // Rows arrive, but the load is not complete yet: the new end asks for nothing.
        addPage(adapter);
        scrollToEnd(list);
        assertEquals(1, loadMoreCalls);

        list.onLoadMoreComplete();
        swipe(list, -300);
        scrollToEnd(list);
        assertEquals(2, loadMoreCalls);
    }

    private static void addPage(ArrayAdapter<String> adapter) {
        int first = adapter.getCount();
        for (int i = first; i < first + 40; i++)
            adapter.add("Gutschein " + i);
    }

    private static void scrollToEnd(LoadMoreListView list) {
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++)
            swipe(list, 400);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    /** A finger moving up by distance (down for a negative one). */
    private static void swipe(View list, int distance) {
        long downTime = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = distance > 0 ? list.getHeight() - 20 : 20;
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y - distance, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
