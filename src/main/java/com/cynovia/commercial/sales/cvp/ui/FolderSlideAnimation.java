/*
 * Animates switching between two panels marked by a red indicator line. Over 300 ms the indicator
 * moves and resizes from secondButton to firstButton, firstView slides to x 0, secondView slides
 * out sideways, and the buttons trade text colors. The constructor captures every start and end
 * value once, from the current layout and the activity's panel state. applyTransformation replays
 * those values on each frame, and play starts the animation on the indicator and calls the
 * abstract onSlideFinished when it ends.
 */
package com.cynovia.commercial.sales.cvp.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.views.RedLineView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public abstract class FolderSlideAnimation extends Animation {
	/**
	 * Interpolates x linearly between a start and an end that are either read from views or set as
	 * plain numbers; at progress 0.25 from 0 to 400, the view sits at 100.
	 */
	private static class PositionTracker {
		private float startX, endX;
		
		public void recordStart(final View view) {
			startX = view.getX();
		}
		
		public void recordEnd(final View view) {
			endX = view.getX();
		}
		
		public final void applyProgress(final View view, final float interpolate) {
			float x = startX + ((endX - startX) * interpolate);
			view.setX(x);
		}
		
		public final void setStart(final float v) {
			startX = v;
		}
		
		public final void setEnd(final float v) {
			endX = v;
		}
	}
	
	/**
	 * Adds line width alongside x, so the indicator takes on both the position and the width of
	 * the button it moves toward.
	 */
	private final class WidthTracker extends PositionTracker {
		private float startWidth, endWidth;
		
		@Override
		public final void recordStart(final View view) {
			super.recordStart(view);
			startWidth = view.getWidth();
		}
		
		@Override
		public final void recordEnd(final View view) {
			super.recordEnd(view);
			endWidth = view.getWidth();
		}
		
		public final void applyIndicatorProgress(final RedLineView button, final float interpolate) {
			super.applyProgress(button, interpolate);
			float x = startWidth + ((endWidth - startWidth) * interpolate);
			button.setLineWidth(x);
		}
	}
	
	private View firstView, secondView;
	
	private RedLineView indicator;
	
	private Button firstButton, secondButton;
	
	private int activeColor, inactiveColor;
	
	private WidthTracker widthTracker = new WidthTracker();
	private PositionTracker leftTracker = new PositionTracker();
	private PositionTracker rightTracker = new PositionTracker();
	
	public FolderSlideAnimation(final FolderActivity folderActivity, final RedLineView indicator, final Button firstButton, final Button secondButton,
			final View firstView, final View secondView) {
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.firstView = firstView;
		this.secondView = secondView;
		
		// When both views still sit at x 0, firstView is pushed right by secondView's width so it
		// can slide in from there, and its layout width is set to the same value.
		if(firstView.getX() == 0 && secondView.getX() == 0) {
			// allocate enough width on the first view so that we can use it for sliding
			firstView.setX(secondView.getWidth());
			ViewGroup.LayoutParams params = firstView.getLayoutParams();
			params.width = secondView.getWidth();
		}
		
		// True when firstButton lies to the right of secondButton, which flips the direction in
		// which secondView leaves.
		boolean isPrefButton = firstButton.getX() > secondButton.getX();
		
		leftTracker = new PositionTracker();
		leftTracker.setStart(firstView.getX());
		leftTracker.setEnd(0);
		
		rightTracker = new PositionTracker();
		rightTracker.setStart(0);
		// When not flipped, secondView ends at plus firstView's width; when flipped, it ends at
		// minus secondView's width. For example, firstButton at x 500, secondButton at x 100 and a
		// 400 px secondView give an end of -400.
		rightTracker.setEnd((isPrefButton ? -1 : 1) * (isPrefButton ? secondView.getWidth() : firstView.getWidth()));
		
		// In presentation state the travel becomes the full screen width, with the same sign.
		if(folderActivity.getPanelState().isPresentationState()) {
			rightTracker.setEnd((isPrefButton ? -1 : 1) * (DeviceInfo.getScreenWidth()));
		}
		
		activeColor = indicator.getResources().getColor(R.color.red_dd1d21);
		inactiveColor = indicator.getResources().getColor(R.color.grey_buttons_grey_d9d9d9);
		
		widthTracker.recordStart(secondButton);
		widthTracker.recordEnd(firstButton);
		
		this.indicator = indicator;
		
		// init animation parameters
		
		setInterpolator(new AccelerateInterpolator());
		setStartTime(Animation.START_ON_FIRST_FRAME);
		setDuration(300);
	}
	
	private static int blendColor(final int src, final int dest, float interpolate) {
		int srcR = Color.red(src);
		int srcG = Color.green(src);
		int srcB = Color.blue(src);
		
		int destR = Color.red(dest);
		int destG = Color.green(dest);
		int destB = Color.blue(dest);
		
		srcR += (destR - srcR) * interpolate;
		srcG += (destG - srcG) * interpolate;
		srcB += (destB - srcB) * interpolate;
		
		return Color.rgb(srcR, srcG, srcB);
	}
	
	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		// Colors and positions are written to the views directly, not into t, so they persist
		// after the last frame.
		secondButton.setTextColor(blendColor(activeColor, inactiveColor, interpolatedTime));
		firstButton.setTextColor(blendColor(inactiveColor, activeColor, interpolatedTime));
		
		widthTracker.applyIndicatorProgress(indicator, interpolatedTime);
		leftTracker.applyProgress(firstView, interpolatedTime);
		rightTracker.applyProgress(secondView, interpolatedTime);
	}
	
	public final void play() {
		indicator.startAnimation(this);
		
		this.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				onSlideFinished();
			}
		});
		
	}
	
	public abstract void onSlideFinished();
}
