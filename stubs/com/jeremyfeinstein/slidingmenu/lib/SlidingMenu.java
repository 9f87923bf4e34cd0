// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library): a small
// FrameLayout that wraps the activity's content and shows a menu view over it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * attachToActivity moves the activity's content (SLIDING_CONTENT: the children of
 * android.R.id.content; SLIDING_WINDOW: the decor view's child) into this layout, which takes its
 * place. setMenu inflates the menu into a panel on the LEFT or RIGHT edge, as wide as this layout
 * minus the behind offset. showMenu makes the panel visible over the content (which is dimmed by
 * the fade degree), showContent hides it. With TOUCHMODE_FULLSCREEN a horizontal swipe towards the
 * inside opens the menu; an open menu closes on a swipe back or a tap on the uncovered content.
 */
public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /**
     * The library also takes LEFT_RIGHT (2) for a menu on each side, which setMode here rejects.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * The library also has TOUCHMODE_MARGIN (0), which setTouchModeAbove here rejects.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout above;
    private final View fade;
    private final FrameLayout behind;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private float fadeDegree;
    private boolean menuShowing;

    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fade = new View(context);
        fade.setBackgroundColor(Color.BLACK);
        fade.setVisibility(GONE);
        addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind = new FrameLayout(context);
        behind.setClickable(true); // touches on the menu never reach the content below
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            host = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            host.removeViewAt(0);
            above.addView(child, lp != null ? new LayoutParams(lp) : new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
        }
        this.mode = mode;
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.gravity = (mode == LEFT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        behind.setLayoutParams(lp);
    }

    public void setTouchModeAbove(int mode) {
        if (mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE) {
            throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE.");
        }
        touchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getContext().getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        if (degree > 1.0f || degree < 0.0f) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        fadeDegree = degree;
        fade.setAlpha(degree);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * The panel appears at once, while the library slides the content aside with an animation.
     */
    public void showMenu() {
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        fade.setVisibility(fadeDegree > 0 ? VISIBLE : GONE);
        behind.bringToFront();
    }

    public void showContent() {
        menuShowing = false;
        behind.setVisibility(GONE);
        fade.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        int menuWidth = Math.max(0, width - behindOffset);
        if (width > 0 && lp.width != menuWidth) {
            lp.width = menuWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // an open menu closes on a tap on the part of the content it leaves uncovered
                return menuShowing && !isOverMenu(ev.getX());
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalSwipe(ev)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalSwipe(ev)) dragging = true;
                return true;
            // Only the direction of a finished swipe counts here, while in the library the content
            // follows the finger and then settles.
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (dragging) {
                    boolean towardsInside = mode == LEFT ? dx > 0 : dx < 0;
                    if (!menuShowing && towardsInside && touchModeAbove == TOUCHMODE_FULLSCREEN) showMenu();
                    else if (menuShowing && !towardsInside) showContent();
                } else if (menuShowing && !isOverMenu(ev.getX())) {
                    showContent();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return false;
        boolean towardsInside = mode == LEFT ? dx > 0 : dx < 0;
        if (menuShowing) return !towardsInside;
        return towardsInside && touchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    private boolean isOverMenu(float x) {
        return x >= behind.getLeft() && x < behind.getRight();
    }
}
