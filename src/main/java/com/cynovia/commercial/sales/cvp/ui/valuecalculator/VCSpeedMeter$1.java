package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class VCSpeedMeter$1 extends Animation {

	final VCSpeedMeter meter;

	/**
	 * Grows the progress from 0 to targetSweep over 3000 ms, redrawing each frame and rereading
	 * targetSweep every time.
	 */
	VCSpeedMeter$1(final VCSpeedMeter meter) {
		this.meter = meter;
		setDuration(3000);
	}

	@Override
	protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
		meter.animatedSweep = meter.targetSweep * interpolatedTime;
		meter.invalidate();
	}
}
