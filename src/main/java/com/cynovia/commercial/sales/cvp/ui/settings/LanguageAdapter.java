/*
 * Shows locales in a list, one text row each, with the adapter's selected locale drawn on a
 * highlighted background. The selection lives in the adapter, so after setSelectedLocale a caller
 * must call notifyDataSetChanged for the rows to redraw.
 */
package com.cynovia.commercial.sales.cvp.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public final class LanguageAdapter extends ArrayAdapter<CVPLocale> {

	public LanguageAdapter(final Context context, final List<CVPLocale> languages) {
		super(context, R.layout.firsttime_listrow, languages);
	}

	/**
	 * Stays null until set; until then bind compares each row's locale with null.
	 */
	private CVPLocale selectedLocale;

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LanguageRowHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.firsttime_listrow, parent, false);
			holder = new LanguageRowHolder(convertView);
		} else
			holder = (LanguageRowHolder) convertView.getTag();
		holder.bind(this.getItem(position));
		// The tag is set on every call, which covers a row that has just been inflated.
		convertView.setTag(holder);
		return convertView;
	}

	public final void setSelectedLocale(CVPLocale selectedLocale) {
		this.selectedLocale = selectedLocale;
	}

	public final CVPLocale getSelectedLocale() {
		return selectedLocale;
	}

	private final class LanguageRowHolder {
		private MGTextView label;

		public LanguageRowHolder(View rowView) {
			// The row's root view is itself the text view, so the layout must have an MGTextView
			// at its root.
			label = (MGTextView)rowView;
			// The text colour is set once at creation, since it is the same for every row.
			label.setTextColorRes(R.color.grey_itemlist_super_dark_333333);
		}

		public final void bind(CVPLocale locale) {
			label.setText(locale.getDisplayName());
			// Only the row whose locale equals the selected one gets the selected background;
			// every other row is reset, which clears the highlight a recycled row may still carry.
			if (locale.equals(selectedLocale))
				label.setBackgroundResource(R.drawable.wizard_bar_selected_yellow);
			else
				label.setBackgroundResource(R.drawable.language_item_bg);
		}
	}
}
