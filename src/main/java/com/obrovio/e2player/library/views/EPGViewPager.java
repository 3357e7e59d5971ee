/*
 * Both touch paths check the flag before calling ViewPager, so when paging is off the pager never
 * starts a drag and reports every touch as not consumed, leaving touches to its children.
 */
package com.obrovio.e2player.library.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be kept from swiping; setCurrentItem still changes the page.
 */
public class EPGViewPager extends ViewPager {
    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean mPagingEnabled = true;

    public EPGViewPager(Context context) {
        super(context);
    }

    public EPGViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
