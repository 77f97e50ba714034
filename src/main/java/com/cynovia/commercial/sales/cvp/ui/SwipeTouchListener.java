/*
 * Detects horizontal swipes from the finger-down and finger-up positions and reports them through
 * the abstract onSwipeLeft and onSwipeRight.
 */
package com.cynovia.commercial.sales.cvp.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeTouchListener implements View.OnTouchListener {
	private int touchSlop;
	private float downX, downY;
	
	public SwipeTouchListener(final Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		boolean eventHandled = false;
		
		switch(motionEvent.getAction()) {
			case MotionEvent.ACTION_UP:
				float moveX = downX - motionEvent.getX();
				float moveY = downY - motionEvent.getY();
				
				// A swipe needs more horizontal travel than the system touch slop and vertical
				// travel under a third of that. For example, with slop 16, down at x 100 and up at
				// x 40, moveX is 60 and passes if moveY is under 20; a positive moveX means the
				// finger moved left and calls onSwipeRight.
				if(Math.abs(moveX) > touchSlop && Math.abs(moveY) < Math.abs(moveX) / 3) {
					// this is a valid horizontal swipe
					if(moveX < 0) {
						onSwipeLeft();
					} else if(moveX > 0) {
						onSwipeRight();
					}
					
					eventHandled = true;
				}
				
				break;
			case MotionEvent.ACTION_DOWN:
				downX = motionEvent.getX();
				downY = motionEvent.getY();
				
				break;
		}
		
		return eventHandled;
	}
	
	public abstract void onSwipeLeft();
	
	public abstract void onSwipeRight();
}
