package com.special.ResideMenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Side menu behind the activity: attachToActivity moves the activity's view into this one, and
 * opening the menu scales that view aside so the menu under it shows. The menu has a left side
 * only; the direction arguments name that side.
 *
 * The content is scaled around a point 1.5 widths to the right of its left edge, so with a scale of
 * (1.5·width − menuWidth)/(1.5·width) its left edge ends at the menu's right edge. The shadow is
 * scaled like the content, enlarged by the shadow adjust scale.
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    /** A touch is down (or ended) without dragging the menu. */
    public static final int PRESSED_DOWN = 3;
    /** The touch drags the content aside or back. */
    private static final int PRESSED_DRAG = 4;

    private static final long ANIMATION_DURATION = 250;
    /** Width of the left edge in dp from which a swipe opens the menu. */
    private static final int EDGE_WIDTH_DP = 32;

    private ImageView ivShadow;
    private ImageView ivBackground;
    private ScrollView scrollViewLeftMenu;
    private LinearLayout layoutLeftMenu;
    private View viewActivity;

    private float scaleValue = 0.5f;
    private float shadowAdjustScaleX;
    private float shadowAdjustScaleY;

    private boolean isOpened;
    /** 0 closed, 1 open. */
    private float progress;
    private ValueAnimator animator;

    private List<View> ignoredViews = new ArrayList<View>();
    private Set<Integer> disabledSwipeDirections = new HashSet<Integer>();

    private int pressedState;
    /** Set on every touch down: the touch began inside a view given to addIgnoredView. */
    protected boolean isInIgnoredView;
    private boolean gestureDecided;
    private boolean downOnContent;
    private float downX;
    private float downY;
    private float dragStartProgress;
    private final int touchSlop;
    private final float edgeWidth;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.residemenu, this);
        scrollViewLeftMenu = (ScrollView) findViewById(R.id.sv_left_menu);
        layoutLeftMenu = (LinearLayout) findViewById(R.id.layout_left_menu);
        ivShadow = (ImageView) findViewById(R.id.iv_shadow);
        ivBackground = (ImageView) findViewById(R.id.iv_background);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeWidth = EDGE_WIDTH_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * Puts this menu in place of the activity's window content and moves that content into it,
     * above the menu. The menu starts closed.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        viewActivity = decorView.getChildAt(0);
        decorView.removeViewAt(0);
        addView(viewActivity);
        decorView.addView(this, 0);
        setProgress(0);
        hideScrollViewMenu(scrollViewLeftMenu);
    }

    public void setBackground(int imageResource) {
        ivBackground.setImageResource(imageResource);
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        layoutLeftMenu.addView(menuItem);
    }

    /** Touches that begin inside these views never start a swipe. */
    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    /** A disabled direction's menu no longer opens by a swipe. */
    public void setSwipeDirectionDisable(int direction) {
        disabledSwipeDirections.add(direction);
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
        if (viewActivity != null)
            setProgress(progress);
    }

    public void setShadowAdjustScale(float x, float y) {
        shadowAdjustScaleX = x;
        shadowAdjustScaleY = y;
    }

    public float getShadowAdjustScaleX() {
        return shadowAdjustScaleX;
    }

    public ScrollView getScrollViewLeftMenu() {
        return scrollViewLeftMenu;
    }

    public View getViewActivity() {
        return viewActivity;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /** 3 while a touch is pressed down (and after it ended) without dragging the menu. */
    public int getPressedState() {
        return pressedState;
    }

    public void openMenu(int direction) {
        isOpened = true;
        showScrollViewMenu(scrollViewLeftMenu);
        animateTo(1);
    }

    public void closeMenu() {
        isOpened = false;
        animateTo(0);
    }

    /** Puts the menu into this view, below the content. */
    protected void showScrollViewMenu(ScrollView scrollViewMenu) {
        if (scrollViewMenu != null && scrollViewMenu.getParent() == null)
            addView(scrollViewMenu, Math.max(0, getChildCount() - 1));
    }

    /** Takes the menu out of the view tree. */
    protected void hideScrollViewMenu(ScrollView scrollViewMenu) {
        if (scrollViewMenu != null && scrollViewMenu.getParent() != null)
            ((ViewGroup) scrollViewMenu.getParent()).removeView(scrollViewMenu);
    }

    private void animateTo(final float target) {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && target == 0 && !isOpened)
                    hideScrollViewMenu(scrollViewLeftMenu);
            }
        });
        animator.start();
    }

    private void setProgress(float progress) {
        this.progress = progress;
        float scale = 1 + (scaleValue - 1) * progress;
        scaleAside(viewActivity, scale, scale);
        scaleAside(ivShadow, scale + shadowAdjustScaleX * progress, scale + shadowAdjustScaleY * progress);
        scrollViewLeftMenu.setAlpha(progress);
    }

    private static void scaleAside(View view, float scaleX, float scaleY) {
        view.setPivotX(1.5f * view.getWidth());
        view.setPivotY(view.getHeight() / 2f);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivots depend on the sizes.
        if (viewActivity != null)
            setProgress(progress);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedState = PRESSED_DOWN;
                gestureDecided = false;
                downX = x;
                downY = y;
                isInIgnoredView = touchesIgnoredView(x, y);
                // Beside the open menu the content takes no touches: a tap there closes the menu.
                downOnContent = isOpened && isOnContent(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedState == PRESSED_DOWN && !gestureDecided) {
                    float dx = x - downX;
                    float dy = y - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        gestureDecided = true;
                    } else if (Math.abs(dx) > touchSlop) {
                        gestureDecided = true;
                        if (isOpened ? dx < 0 : (dx > 0 && canSwipeOpen()))
                            startDrag(ev);
                    }
                }
                if (pressedState == PRESSED_DRAG) {
                    float openedLeft = 1.5f * getWidth() * (1 - scaleValue);
                    float p = dragStartProgress + (x - downX) / openedLeft;
                    setProgress(Math.max(0, Math.min(1, p)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedState == PRESSED_DRAG) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && progress > 0.5f)
                        openMenu(DIRECTION_LEFT);
                    else
                        closeMenu();
                    return true;
                }
                if (downOnContent && ev.getActionMasked() == MotionEvent.ACTION_UP && !gestureDecided)
                    closeMenu();
                break;
        }
        if (downOnContent)
            return true;
        // A touch down that may become a swipe stays here even where no view below takes it.
        return super.dispatchTouchEvent(ev)
                || ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isOpened && canSwipeOpen();
    }

    private boolean canSwipeOpen() {
        return !isInIgnoredView && downX <= edgeWidth
                && !disabledSwipeDirections.contains(DIRECTION_LEFT);
    }

    /** The views under the finger lose the touch, the menu follows it from here on. */
    private void startDrag(MotionEvent ev) {
        pressedState = PRESSED_DRAG;
        if (animator != null)
            animator.cancel();
        dragStartProgress = progress;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        showScrollViewMenu(scrollViewLeftMenu);
    }

    private boolean touchesIgnoredView(float x, float y) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view.getGlobalVisibleRect(rect) && rect.contains((int) x, (int) y))
                return true;
        }
        return false;
    }

    private boolean isOnContent(float x, float y) {
        RectF bounds = new RectF(0, 0, viewActivity.getWidth(), viewActivity.getHeight());
        viewActivity.getMatrix().mapRect(bounds);
        bounds.offset(viewActivity.getLeft(), viewActivity.getTop());
        return bounds.contains(x, y);
    }
}
