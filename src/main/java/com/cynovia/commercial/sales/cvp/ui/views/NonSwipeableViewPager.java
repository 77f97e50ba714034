/*
 * ViewPager whose swiping can be turned off by a SwipeCondition checked on every touch event; with
 * no condition set, it swipes like a normal ViewPager.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager
{
	public interface SwipeCondition
	{
		boolean canSwipe();
	}

	private SwipeCondition swipeCondition;

	public NonSwipeableViewPager(Context context)
	{
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet lAttrs)
	{
		super(context, lAttrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
        // When the condition says no, the superclass is not called and false is returned, so the
        // pager neither intercepts nor handles the gesture.
        return (swipeCondition == null || swipeCondition.canSwipe()) && super.onInterceptTouchEvent(event);

    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        return (swipeCondition == null || swipeCondition.canSwipe()) && super.onTouchEvent(event);

    }

	public final void setSwipeCondition(NonSwipeableViewPager.SwipeCondition swipeCondition2)
	{
		swipeCondition = swipeCondition2;
	}

}
