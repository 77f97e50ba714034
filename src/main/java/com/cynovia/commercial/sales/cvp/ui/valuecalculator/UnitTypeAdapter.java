/*
 * Offers metric and imperial as a two-entry selector, labelled by each VCUnit.Type's translated
 * text. Index 0 selects Metric and index 1 selects Imperial, since getItem reads straight from the
 * array. The closed view reuses an MGTextView when one is passed back, setting bold only on new
 * ones, and each drop-down row is a new larger, padded view.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCUnit;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;

public final class UnitTypeAdapter extends BaseAdapter
{
	private VCUnit.Type[] unitTypes = new VCUnit.Type[] { VCUnit.Type.Metric, VCUnit.Type.Imperial };

	private ValueCalculatorActivity activity;

	@Override
	public final Object getItem(int i)
	{
		return unitTypes[i];
	}

	@Override
	public final long getItemId(int i)
	{
		// Every row reports id 0, so positions are the only way to tell rows apart.
		return 0;
	}

	@Override
	public final int getCount()
	{
		return unitTypes.length;
	}

	public UnitTypeAdapter(ValueCalculatorActivity activity)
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

		textView.setText(unitTypes[i].getTranslationLabel(textView.getContext()));
		return textView;
	}

	@Override
	public final View getDropDownView(int i, View convertView, ViewGroup viewgroup)
	{
		MGTextView textView;

		textView = new MGTextView(activity);
		textView.setTextSizeLevel(30);

		textView.setPadding(10, 10, 10, 10);

		textView.setText(unitTypes[i].getTranslationLabel(textView.getContext()));
		return textView;
	}
}
