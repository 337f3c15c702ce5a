// Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu),
// which no registry serves. A plain menu without drag or animation: attachToActivity moves the
// activity's content into this view, setMenu puts the menu layout beside it on the menu's side,
// showMenu/showContent show the menu over the content or hide it, and isMenuShowing tells whether
// it is shown.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout contentFrame;
    private final FrameLayout menuFrame;
    /**
     * Where a touch may start a drag; kept for the caller, as this menu is not dragged.
     */
    private int touchModeAbove;
    /**
     * How far the menu is dimmed while it slides; kept for the caller, as this menu does not slide.
     */
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(View.GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setMode(LEFT);
    }

    /**
     * LEFT puts the menu at the left edge; any other mode puts it at the right edge.
     */
    public void setMode(int mode) {
        LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
        params.removeRule(ALIGN_PARENT_LEFT);
        params.removeRule(ALIGN_PARENT_RIGHT);
        params.addRule(mode == LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        menuFrame.setLayoutParams(params);
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setBehindWidthRes(int resId) {
        LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
        params.width = getContext().getResources().getDimensionPixelSize(resId);
        menuFrame.setLayoutParams(params);
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    /**
     * Moves the activity's content view into this menu and puts the menu in its place. Only
     * SLIDING_CONTENT is supported.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The library also accepts SLIDING_WINDOW, but this stub throws for it.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this);
        contentFrame.addView(content);
    }

    public void showMenu() {
        // Shows the menu at once, whereas the library slides it in with an animation.
        menuFrame.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        menuFrame.setVisibility(View.GONE);
    }

    /**
     * True while the menu is shown.
     */
    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == View.VISIBLE;
    }
}
