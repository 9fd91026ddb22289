// Stand-in for com.costum.android.widget.LoadMoreListView (an outside list widget not served by
// the registry). Written from its callers CouponsFragment and PromotionsFragment.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for the next page once the user has scrolled to the last row.
 * It asks again only after {@link #onLoadMoreComplete()}.
 */
public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoadingMore;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context) {
        super(context);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a scroll by the user counts (layout passes also report onScroll), and only
                // when there are rows besides the headers and footers.
                if (onLoadMoreListener == null || isLoadingMore
                        || scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        || totalItemCount <= getHeaderViewsCount() + getFooterViewsCount())
                    return;
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoadingMore = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /** The caller has finished loading; the next scroll to the last row asks again. */
    public void onLoadMoreComplete() {
        isLoadingMore = false;
    }
}
