/*
 * Both touch hooks short-circuit on the flag. While it is off, the pager never intercepts, so
 * child views still get their touches, and it consumes no drags, so the current page stays.
 * ViewPager's own handling runs only while the flag is on.
 */
package com.allefen.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the test buttons, whose swiping can be turned off while its page must stay.
 */
public class TestBtnViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public TestBtnViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSwipe(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
