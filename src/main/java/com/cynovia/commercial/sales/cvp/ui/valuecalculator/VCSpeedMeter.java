/*
 * Draws a gauge as two ring segments that share startAngle: a background segment spanning
 * sweepAngle and, over it, a progress segment spanning the smaller of targetSweep and
 * animatedSweep. drawSegment builds each segment as a closed path from an outer arc and an inner
 * arc 30 px further in. setAngles replaces all three angles and redraws, and SweepAnimation, when
 * it runs, raises animatedSweep from 0 to targetSweep. With the defaults (start 0, sweep 180,
 * target 90), the meter shows a half ring filled halfway.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class VCSpeedMeter extends View {

	private RectF outerBounds;
	private RectF innerBounds;
	private Path arcPath;

	private Paint backgroundPaint;
	private Paint progressPaint;

	/**
	 * Package-private so that SweepAnimation can read it.
	 */
	float targetSweep = 90f;
	private float startAngle = 0;
	private float sweepAngle = 180;
	/**
	 * Starts from the default sweepAngle of 180, and setAngles does not update it, so without the
	 * animation the progress segment spans at most 180 degrees.
	 */
	float animatedSweep = sweepAngle;

	{
		backgroundPaint = new Paint();
		progressPaint = new Paint();
	}

	public VCSpeedMeter(final Context context) {
		super(context);

		backgroundPaint.setColor(Color.parseColor("#F9C628"));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		progressPaint.setColor(Color.parseColor("#501651"));
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);

		outerBounds = new RectF();
		innerBounds = new RectF();
		arcPath = new Path();
	}

	public VCSpeedMeter(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		backgroundPaint.setColor(Color.parseColor("#F9C628"));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		progressPaint.setColor(Color.parseColor("#501651"));
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);

		outerBounds = new RectF();
		innerBounds = new RectF();
		arcPath = new Path();
	}

	public VCSpeedMeter(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		backgroundPaint.setColor(Color.parseColor("#F9C628"));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		progressPaint.setColor(Color.parseColor("#501651"));
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);

		outerBounds = new RectF();
		innerBounds = new RectF();
		arcPath = new Path();
	}

	public final void setAngles(final float startAngle, final float targetSweep, final float sweepAngle) {
		this.startAngle = startAngle;
		this.targetSweep = targetSweep;
		this.sweepAngle = sweepAngle;
		this.invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		// Holds half the smaller side and is used as the outer radius, so a 400x300 view gets a
		// 150 px outer radius and a 120 px inner radius.
		int diameter = Math.min(w, h) / 2;

		// A half circle is moved down so that it sits in the middle of the view
		float offsetY = sweepAngle == 180 ? Math.min(w, h) / 4 : 0;

		// For 400x300 with a 180 sweep, offsetY is 300/4 = 75 (integer division), which puts the
		// centre at (200, 225).
		drawSegment(canvas, w / 2, h / 2 + offsetY, diameter - 30, diameter, startAngle, sweepAngle, backgroundPaint);
		// The progress segment is drawn second, so it paints over the background segment.
		drawSegment(canvas, w / 2, h / 2 + offsetY, diameter - 30, diameter, startAngle, Math.min(targetSweep, animatedSweep),
				progressPaint);
	}

	/**
	 * The path runs from the inner start to the outer start, forward along the outer arc, across
	 * to the inner end and back along the inner arc. It reuses the shared bounds and path, so no
	 * allocation happens per frame.
	 */
	private void drawSegment(final Canvas canvas, float cx, float cy, float innerRadius, float outerRadius, float startAngle,
							 float sweepAngle, Paint paint) {
		// Clamp the sweep just short of a full circle
		if (sweepAngle > 359.9999F) {
			sweepAngle = 359.9999F;
		}

		if (sweepAngle < -359.9999F) {
			sweepAngle = -359.9999F;
		}

		//Set bounds of outer arc
		outerBounds.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);

		//Set bounds of inner arc
		innerBounds.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);

		arcPath.reset();

		//Arc start point
		final double startRadians = Math.toRadians(startAngle);
		// Math.cos and Math.sin take radians while the arcs take degrees; a start of 0 with cx 200
		// and an inner radius of 120 gives the point (320, cy).
		arcPath.moveTo((float) (cx + innerRadius * Math.cos(startRadians)), (float) (cy + innerRadius * Math.sin(startRadians)));
		arcPath.lineTo((float) (cx + outerRadius * Math.cos(startRadians)), (float) (cy + outerRadius * Math.sin(startRadians)));

		//Add outer arc to path
		arcPath.arcTo(outerBounds, startAngle, sweepAngle);

		final double endRadians = Math.toRadians(startAngle + sweepAngle);
		//Line to end of inner arc
		arcPath.lineTo((float) (cx + innerRadius * Math.cos(endRadians)), (float) (cy + innerRadius * Math.sin(endRadians)));

		//Add inner arc back to the start
		arcPath.arcTo(innerBounds, startAngle + sweepAngle, -sweepAngle);

		if (paint != null) {
			canvas.drawPath(arcPath, paint);
		}
	}

	/**
	 * Runs for 3000 ms, and each frame sets animatedSweep to targetSweep × interpolated time, so
	 * at 0.5 with a target of 90 the progress spans 45 degrees. The invalidate triggers the
	 * redraw.
	 */
	static final class SweepAnimation extends Animation {

		final VCSpeedMeter meter;

		SweepAnimation(final VCSpeedMeter meter) {
			this.meter = meter;
			setDuration(3000);
		}

		@Override
		protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
			meter.animatedSweep = meter.targetSweep * interpolatedTime;
			meter.invalidate();
		}
	}
}
