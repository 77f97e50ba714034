package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class VCBar$1 extends Animation {

	final VCBar bar;

	/**
	 * Grows the bar over 3000 ms by copying the interpolated time, 0 to 1, into scale and
	 * redrawing each frame.
	 */
	VCBar$1(final VCBar bar) {
		this.bar = bar;
		setDuration(3000);
	}

	@Override
	protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
		bar.scale = interpolatedTime;
		bar.invalidate();
	}
}
