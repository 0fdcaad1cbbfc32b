/*
 * Extends ViewPager with a switch that turns swiping off and a factor that stretches or shortens
 * page scroll animations.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.ixtenix.funnetworks.util.Log;

import java.lang.reflect.Field;

/**
 * A ViewPager whose swiping can be turned off and whose page scrolls can be slowed down.
 */
public class NewsViewPager extends ViewPager {
    private boolean swipable = true;

    public NewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPagerSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, touches are neither intercepted nor handled, so the pages below
        // still receive them but the pager does not move.
        return swipable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipable && super.onTouchEvent(event);
    }

    /** Multiplies the duration of each page scroll; ViewPager keeps its scroller private. */
    public void setScrollDurationFactor(final double factor) {
        try {
            // If the private field is missing or inaccessible, the pager keeps its usual durations
            // and only a warning is logged.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // For example, a factor of 2 turns a 250 ms scroll into 500 ms; the cast drops
                    // any fraction.
                    super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
                }
            });
        } catch (Exception e) {
            Log.w("NewsViewPager", "Cannot set the scroll duration", e);
        }
    }
}
