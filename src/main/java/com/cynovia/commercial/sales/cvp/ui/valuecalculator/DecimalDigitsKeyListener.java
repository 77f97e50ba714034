package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Key listener for signed decimal input that caps how many characters may follow the '.' at
 * maxDecimalDigits.
 */
public final class DecimalDigitsKeyListener extends DigitsKeyListener
{
	private int maxDecimalDigits = 4;

	public DecimalDigitsKeyListener()
	{
		super(true, true);
	}

	@Override
	public final CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destinationStart, int destinationEnd)
	{
		// The character filter runs first. When it returns replacement text, the later checks work
		// on that text from index 0.
		CharSequence afteredFilter = DigitsKeyListener.getInstance("0123456789-+.," + DecimalFormatSymbols.getInstance().getInfinity()).filter(source, sourceStart, sourceEnd, dest, destinationStart, destinationEnd);

		if (afteredFilter != null)
		{
			source = afteredFilter;
			sourceEnd = source.length();
			sourceStart = 0;
		}

		int sourceLength = sourceEnd - sourceStart;
		if (sourceLength == 0) return source;

		int destLength = dest.length();

		// Find the position of the decimal . - Inside the part before the insertion ?
		for (int i = 0; i < destinationStart; i++)
		{
			if (dest.charAt(i) == '.')
			{

				// This counts every character after the existing '.' that is not being replaced. With
				// dest "1.23" and "45" inserted after it, 4 - 2 + 2 = 4 is accepted, while "456" gives
				// 5 and is rejected.
				if (destLength - (destinationEnd - destinationStart) - (i + 1) + sourceLength > maxDecimalDigits) return "";

				return new SpannableStringBuilder(source, sourceStart, sourceEnd);

			}
		}

		// Find the position of the decimal . - Inside the inserted part ?
		for (int i = sourceStart; i < sourceEnd; i++)
		{

			if (source.charAt(i) == '.')
			{

				// When the inserted text brings a '.', its trailing characters plus the text after
				// the replaced range must fit the limit.
				if (sourceEnd - (i + 1) + (destLength - destinationEnd) > maxDecimalDigits) return "";
				break;

			}

		}

		return new SpannableStringBuilder(source, sourceStart, sourceEnd);
	}

}
