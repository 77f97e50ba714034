/*
 * Draws two filled bars side by side whose heights compare two values, with the larger one
 * reaching half the view height. Callers store the values through the setters, and onDraw scales
 * both bars against their maximum and by scale. GrowAnimation, when it runs, raises scale from 0
 * to 1 and redraws on every frame, so the bars grow up from a shared baseline. All three
 * constructors give the paints the same colours and fill style.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class VCBar extends View {

	private Paint firstPaint;
	private Paint secondPaint;
	private double firstValue;
	private double secondValue;
	/**
	 * Growth factor from 0 to 1 that GrowAnimation drives; left at 1, the bars draw at full height.
	 */
	float scale = 1f;

	{
		// The paints are created in the instance initializer, which runs after super() and before
		// each constructor body, so every constructor only has to configure them.
		firstPaint = new Paint();
		secondPaint = new Paint();
	}

	public VCBar(final Context context) {
		super(context);

		secondPaint.setColor(Color.parseColor("#F9C628"));
		secondPaint.setAntiAlias(true);
		secondPaint.setStyle(Paint.Style.FILL);

		firstPaint.setColor(Color.parseColor("#501651"));
		firstPaint.setAntiAlias(true);
		firstPaint.setStyle(Paint.Style.FILL);
	}

	public VCBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		secondPaint.setColor(Color.parseColor("#F9C628"));
		secondPaint.setAntiAlias(true);
		secondPaint.setStyle(Paint.Style.FILL);

		firstPaint.setColor(Color.parseColor("#501651"));
		firstPaint.setAntiAlias(true);
		firstPaint.setStyle(Paint.Style.FILL);
	}

	public VCBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		secondPaint.setColor(Color.parseColor("#F9C628"));
		secondPaint.setAntiAlias(true);
		secondPaint.setStyle(Paint.Style.FILL);

		firstPaint.setColor(Color.parseColor("#501651"));
		firstPaint.setAntiAlias(true);
		firstPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Only stores the value and does not invalidate, so the bar changes on screen only at the next
	 * redraw, such as one triggered by GrowAnimation.
	 */
	public final void setFirstValue(final double value) {
		firstValue = value;
	}

	public final void setSecondValue(final double value) {
		secondValue = value;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		int centerX = w / 2;
		int centerY = h / 2;

		// The integer division happens before the widening to float, so h = 600 gives offsetY 100
		// and puts the shared baseline at 100 + 300 = 400 px.
		float offsetY = h / 6;

		double maxValue = Math.max(firstValue, secondValue);

		// Heights are relative to the larger value: with h = 600, first 50 and second 100, centerY
		// is 300, so at scale 1 the first bar is 150 px tall and the second 300 px.
		double firstItemHeight = (centerY * firstValue / maxValue) * scale;
		// Keep at least a 1px bar, also when the maximum is zero
		if (Math.abs(firstItemHeight) < 1.0 || Double.isNaN(firstItemHeight)) {
			firstItemHeight = 1d;
		}
		// The left bar spans w/8 to 3w/8 (100 to 300 px when w is 800), and its top is the
		// baseline minus its height.
		canvas.drawRect(w / 8, (float) (offsetY + centerY - firstItemHeight), w / 8 + w / 4, offsetY + centerY, firstPaint);

		double secondItemHeight = (centerY * secondValue / maxValue) * scale;
		if (Math.abs(secondItemHeight) < 1.0 || Double.isNaN(secondItemHeight)) {
			secondItemHeight = 1d;
		}
		// The right bar has the same width shifted right by half the view, 500 to 700 px when w is
		// 800.
		canvas.drawRect(w / 8 + centerX, (float) (offsetY + centerY - secondItemHeight), w / 8 + centerX + w / 4, offsetY +
				centerY, secondPaint);

	}

	/**
	 * Runs for 3000 ms, and each frame writes the interpolated time into the bar's scale and
	 * invalidates it, so the bars redraw at that fraction of their full height.
	 */
	static final class GrowAnimation extends Animation {

		final VCBar bar;

		GrowAnimation(final VCBar bar) {
			this.bar = bar;
			setDuration(3000);
		}

		@Override
		protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
			bar.scale = interpolatedTime;
			bar.invalidate();
		}
	}
}
