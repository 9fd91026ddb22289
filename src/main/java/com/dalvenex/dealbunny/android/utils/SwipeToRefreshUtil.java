/*
 * Applies four colour resources from the app as the progress colour scheme of a
 * SwipeRefreshLayout, and silently does nothing when the layout or the resources are null.
 */
package com.dalvenex.dealbunny.android.utils;

import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;

import com.dalvenex.dealbunny.android.R;

public class SwipeToRefreshUtil {

    public static void setColors(SwipeRefreshLayout swipeToRefresh, Resources resources) {
        if (swipeToRefresh == null || resources == null) {
            return;
        }
        swipeToRefresh.setColorSchemeColors(
                resources.getColor(R.color.swipe_to_refresh_color_1),
                resources.getColor(R.color.swipe_to_refresh_color_2),
                resources.getColor(R.color.swipe_to_refresh_color_3),
                resources.getColor(R.color.swipe_to_refresh_color_4));
    }
}
