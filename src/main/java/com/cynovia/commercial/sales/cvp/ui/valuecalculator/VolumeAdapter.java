/*
 * Presents gallons and liters as a two-entry selector, labelled with each VCUnit.ODIVolume's
 * translated text. Index 0 selects Gallons and index 1 selects Liters, because getItem reads
 * straight from the array. The closed view reuses an MGTextView passed back in, setting bold only
 * on new ones, and each drop-down row is a newly built larger, padded view.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCUnit;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;

public final class VolumeAdapter extends BaseAdapter
{
	private VCUnit.ODIVolume[] volumes = new VCUnit.ODIVolume[] { VCUnit.ODIVolume.Gallons, VCUnit.ODIVolume.Liters };

	private ValueCalculatorActivity activity;

	@Override
	public final Object getItem(int i)
	{
		return volumes[i];
	}

	@Override
	public final long getItemId(int i)
	{
		// Every row reports id 0, so callers must go by position.
		return 0;
	}

	@Override
	public final int getCount()
	{
		return volumes.length;
	}

	public VolumeAdapter(ValueCalculatorActivity activity)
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

		textView.setText(volumes[i].getTranslationLabel(textView.getContext()));
		return textView;
	}

	@Override
	public final View getDropDownView(int i, View convertView, ViewGroup viewgroup)
	{
		MGTextView textView;

		textView = new MGTextView(activity);
		textView.setTextSizeLevel(30);

		textView.setPadding(10, 10, 10, 10);

		textView.setText(volumes[i].getTranslationLabel(textView.getContext()));
		return textView;
	}
}
