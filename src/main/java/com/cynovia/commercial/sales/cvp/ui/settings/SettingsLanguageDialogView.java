/*
 * Lays out a language list and a done button, inflated from common_language_dialog when
 * constructed. populateLanguages fills the list from LocaleManager and pre-selects the current
 * locale. Tapping a row moves the highlight, and only the done button reports the chosen locale to
 * the listener.
 */
package com.cynovia.commercial.sales.cvp.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public class SettingsLanguageDialogView extends RelativeLayout {

	public interface LanguageListener {
		public void onLanguageSelected(CVPLocale locale);
	}

	private ListView languageList;
	private MGButton doneButton;

	public SettingsLanguageDialogView(Context context) {
		super(context);
		// Every constructor inflates the layout, so the list and button exist before
		// populateLanguages is called.
		initViews();
	}

	public SettingsLanguageDialogView(Context context, AttributeSet attr) {
		super(context, attr);
		initViews();
	}

	public SettingsLanguageDialogView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initViews();
	}

	private void initViews() {
		// Inflates with this view as the parent, so the layout's views become its children.
		LayoutInflater.from(getContext()).inflate(R.layout.common_language_dialog, this);
		languageList = (ListView) findViewById(R.id.common_language_list);
		doneButton = (MGButton)findViewById(R.id.common_language_dialog_done_button);
	}

	/**
	 * 
	 * @param listener to inform the caller about the selected language(on done)
	 */
	public final void populateLanguages(final LanguageListener listener) {
		final List<CVPLocale> languages = LocaleManager.getLocales();
		final LanguageAdapter adapter = new LanguageAdapter(getContext(), languages);
		// The dialog opens with the current locale highlighted.
		adapter.setSelectedLocale(LocaleManager.getCurrentLocale());
		doneButton.setEnabled(true);
		languageList.setAdapter(adapter);
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// The tapped position is looked up in a fresh LocaleManager.getLocales() call, not
				// in the adapter's list.
				adapter.setSelectedLocale(LocaleManager.getLocales().get(position));
				// Redraws the rows so the highlight moves to the tapped language.
				adapter.notifyDataSetChanged();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CVPLocale selectedLocal = adapter.getSelectedLocale();
				// With a null listener, done does nothing.
				if (listener != null) {
					listener.onLanguageSelected(selectedLocal);	
				}
			}
		});
	}

}
