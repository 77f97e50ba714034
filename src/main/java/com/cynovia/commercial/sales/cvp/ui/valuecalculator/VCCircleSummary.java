/*
 * Builds a compound item by inflating a circle-item layout, adding it as the only child and
 * exposing its title, VCSpeedMeter and four value text views as public fields for callers to fill.
 * Each constructor runs the same initViews, so the fields are ready when construction returns.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class VCCircleSummary extends LinearLayout {

	public MGTextView titleView;
	public VCSpeedMeter speedMeter;
	public MGTextView competitorValueView;
	public MGTextView shellValueView;
	public MGTextView differenceValueView;
	public MGTextView unitValueView;

	public VCCircleSummary(final Context context) {
		super(context);
		initViews();
	}

	public VCCircleSummary(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public VCCircleSummary(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// With a null parent, the root's layout_* attributes are not applied, and addView then
		// gives it this LinearLayout's default layout params.
		View rootView = layoutInflater.inflate(R.layout.vc_summary_template3_circleitem, null);

		// A missing id leaves the field null, and a view of another type under the id makes the
		// cast throw ClassCastException.
		titleView = (MGTextView) rootView.findViewById(com.google.android.gms.R.id.title);
		speedMeter = (VCSpeedMeter) rootView.findViewById(R.id.speedMeter);
		competitorValueView = (MGTextView) rootView.findViewById(R.id.competitorValue);
		shellValueView = (MGTextView) rootView.findViewById(R.id.shellValue);
		differenceValueView = (MGTextView) rootView.findViewById(R.id.differenceValue);
		unitValueView = (MGTextView) rootView.findViewById(R.id.unitValue);

		addView(rootView);
	}

}
