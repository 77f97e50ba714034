/*
 * Fills a drop-down selector with the currencies from VCCurrencyRepository, each shown by its
 * label in an MGTextView. The array is fetched once in the constructor, so currencies stored later
 * appear only in a new adapter. The closed view reuses an MGTextView passed back in and sets bold
 * only on ones it creates. Each drop-down row is built fresh with text size level 30 and 10-pixel
 * padding.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.dao.valuecalculator.VCCurrencyRepository;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;

public final class CurrencyAdapter extends BaseAdapter
{
	private VCCurrency[] currencies;

	private ValueCalculatorActivity activity;

	@Override
	public final Object getItem(int i)
	{
		return currencies[i];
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
		return currencies.length;
	}

	public CurrencyAdapter(ValueCalculatorActivity activity)
	{
		currencies = VCCurrencyRepository.getAll();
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

		textView.setText(currencies[i].getLabel());
		return textView;
	}

	@Override
	public final View getDropDownView(int i, View convertView, ViewGroup viewgroup)
	{
		MGTextView textView;

		textView = new MGTextView(activity);
		textView.setTextSizeLevel(30);

		textView.setPadding(10, 10, 10, 10);

		textView.setText(currencies[i].getLabel());
		return textView;
	}
}
