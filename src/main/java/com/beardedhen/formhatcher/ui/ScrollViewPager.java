package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; paging is disabled by default.
 */
public class ScrollViewPager extends ViewPager {


    private boolean pagingEnabled;

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaging();
    }

    private void initPaging() {
        // Swiping starts off, so a caller must call setPagingEnabled(true) to allow it.
        pagingEnabled = false;
    }

    /**
     * @param b whether paging (by swiping) is enabled
     */
    public void setPagingEnabled(boolean b) {
        pagingEnabled = b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false consumes nothing, so touches pass on to other views instead of moving
        // pages.
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves child views able to receive gestures that would otherwise start
        // a page swipe.
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
}
