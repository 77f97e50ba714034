/*
 * Animates a container sliding from secondButton's x to firstButton's x over 300 ms while the two
 * buttons trade text colors. The constructor records both positions, sizes the container from the
 * first button's text and sets the timing. playSwap starts the animation on the container and
 * calls the abstract onSwapFinished when it ends.
 */
package com.cynovia.commercial.sales.cvp.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public abstract class ButtonSwapAnimation extends Animation {
	/**
	 * Interpolates x linearly between two recorded positions: with startX 200, endX 50 and
	 * progress 0.4, the view is placed at 200 + (50 - 200) * 0.4 = 140.
	 */
	private final class ViewXTracker {
		private float startX, endX;
		
		public final void recordStart(final View view) {
			startX = view.getX();
		}
		
		public final void recordEnd(final View view) {
			endX = view.getX();
		}
		
		public final void applyProgress(final View view, final float interpolate) {
			float x = startX + ((endX - startX) * interpolate);
			view.setX(x);
		}
	}
	
	private Button firstButton, secondButton;
	
	private int activeColor, inactiveColor;
	
	private ViewXTracker positions = new ViewXTracker();
	
	private View container;
	
	public ButtonSwapAnimation(final View container, final MGButton firstButton, final MGButton secondButton) {
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		
		activeColor = container.getResources().getColor(R.color.blue_cyan_006699);
		inactiveColor = container.getResources().getColor(R.color.grey_medium_weak_595959);
		
		// Start is the second button and end is the first, so the container moves toward
		// firstButton. Both x values are read once, here, so the buttons need to have been laid
		// out already.
		positions.recordStart(secondButton);
		positions.recordEnd(firstButton);
		
		this.container = container;
		
		// adjust container size
		
		Rect bounds = new Rect();
		Paint textPaint = firstButton.getPaint();
		String text = firstButton.getText().toString();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		
		textPaint.setTypeface(firstButton.getTypeface());
		textPaint.setTextSize(firstButton.getTextSize());
		
		// The container is 1.4 times the measured text width; for example, 100 px of text gives a
		// 140 px container.
		int newWidth = (int)((bounds.width() * 1.4));
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
		params.width = newWidth;
		this.container.setLayoutParams(params);
		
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
		
		// The compound assignment narrows the float result back to int, toward zero: going from
		// red 0 to 255 at 0.5 gives 127.
		srcR += (destR - srcR) * interpolate;
		srcG += (destG - srcG) * interpolate;
		srcB += (destB - srcB) * interpolate;
		
		return Color.rgb(srcR, srcG, srcB);
	}
	
	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		// At 0 the second button shows activeColor and the first shows inactiveColor; at 1 they
		// are swapped. Views are changed directly and t is left untouched, so the final state
		// stays after the animation ends.
		secondButton.setTextColor(blendColor(activeColor, inactiveColor, interpolatedTime));
		firstButton.setTextColor(blendColor(inactiveColor, activeColor, interpolatedTime));
		
		positions.applyProgress(container, interpolatedTime);
	}
	
	public final void playSwap() {
		container.startAnimation(this);
		
		this.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				onSwapFinished();
			}
		});
		
	}
	
	public abstract void onSwapFinished();
}
