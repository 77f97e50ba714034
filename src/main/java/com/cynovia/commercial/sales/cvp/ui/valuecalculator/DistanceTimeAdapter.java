/*
 * Supplies three fixed choices to a selector: mile, kilometer and hours, each labelled with its
 * translated text from the view's context. getItem returns the VCUnit.ODIDistanceTime value at the
 * position, so the array order sets what each index selects, with 0 for mile and 2 for hours. The
 * closed view reuses an MGTextView passed back in, while getDropDownView ignores convertView and
 * builds a fresh, larger, padded row on each call.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCUnit;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;

public final class DistanceTimeAdapter extends BaseAdapter
{
	private VCUnit.ODIDistanceTime[] units = new VCUnit.ODIDistanceTime[] { VCUnit.ODIDistanceTime.Mile, VCUnit.ODIDistanceTime.Kilometer, VCUnit.ODIDistanceTime.Hours };

	private ValueCalculatorActivity activity;

	@Override
	public final Object getItem(int i)
	{
		return units[i];
	}

	@Override
	public final long getItemId(int i)
	{
		// All rows share id 0.
		return 0;
	}

	@Override
	public final int getCount()
	{
		return units.length;
	}

	public DistanceTimeAdapter(ValueCalculatorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final View getView(int i, View convertView, ViewGroup viewgroup)
	{
		MGTextView textView;
		if (convertView instanceof MGTextView)
		{
			textView = (MGTextView) convertView;
		}
		else
		{
			textView = new MGTextView(activity);
			textView.setFontFamily("Bold");
		}

		textView.setText(units[i].getTranslationLabel(textView.getContext()));
		return textView;
	}

	@Override
	public final View getDropDownView(int i, View convertView, ViewGroup viewgroup)
	{
		MGTextView textView;

		textView = new MGTextView(activity);
		textView.setTextSizeLevel(30);

		textView.setPadding(10, 10, 10, 10);

		textView.setText(units[i].getTranslationLabel(textView.getContext()));
		return textView;
	}
}
