package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * MasterSwipeViewPager
 *
 * Customize view pager to allow you to toggle paging to keep your viewpager
 * from switching between tabs when you're swiping inside
 */
public class MasterSwipeViewPager extends ViewPager {

    private boolean mIsEnabled = true;

    public MasterSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When paging is disabled, && skips super, so the pager does not intercept touches and they
     * reach the child views instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mIsEnabled && super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // Programmatic page changes through this overload are ignored while paging is disabled.
        if (mIsEnabled) {
            super.setCurrentItem(item);
        }
    }

    /**
     * Enables or disables paging by swipe and by setCurrentItem.
     * @param enabled whether paging is allowed
     */
    public void setPagingEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }
}
