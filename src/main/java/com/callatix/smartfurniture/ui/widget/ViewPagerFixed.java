/*
 * Wraps both ViewPager touch entry points in a try/catch. On IllegalArgumentException, the message
 * is logged under the ViewPagerFixed tag and false is returned, so that single event is dropped.
 */
package com.callatix.smartfurniture.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.callatix.smartfurniture.util.Logger;

/**
 * 多点触控时 ViewPager 会抛出 IllegalArgumentException（pointerIndex out of range），这里捕获掉
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.log("ViewPagerFixed", "onTouchEvent: " + e.getMessage());
            // False means the event is not consumed; paging skips it and continues with the next
            // one.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.log("ViewPagerFixed", "onInterceptTouchEvent: " + e.getMessage());
            // Not intercepting leaves the gesture with the child view.
            return false;
        }
    }
}
