/*
 * Shows a dialog body listing a demo tool's translations, lets the user mark one, and reports the
 * marked one through a listener when the done button is pressed. All three constructors inflate
 * the same layout into this view, and show() then fills the list and wires both click handlers, so
 * show() must run before the list or the button does anything.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.ui.demotool.adapter.TranslationAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Collections;

public class LanguageDialogView extends RelativeLayout {
    private ListView translationList;

    private MGButton doneButton;

    /**
     * Sorted copy of the demo tool's translations; list positions index into it, so it must stay
     * in the same order as the list the adapter was given.
     */
    private ArrayList<DTTranslation> translations;

    public LanguageDialogView(Context context) {
        super(context);
        initViews();
    }

    public LanguageDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LanguageDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Inflates the layout with this view as its parent and looks up the list and button by id;
     * every constructor calls it, so each creation path ends with both fields set.
     */
    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.common_language_dialog, this);

        translationList = (ListView) findViewById(R.id.common_language_list);
        doneButton = (MGButton) findViewById(R.id.common_language_dialog_done_button);
    }

    public final void show(DemoTool demoTool, DTTranslation selected, final TranslationSelectListener listener) {
        // Copying before sorting leaves the demo tool's own collection in its order; the sort uses
        // the translations' natural ordering.
        translations = new ArrayList<>(demoTool.getTranslations());
        Collections.sort(translations);

        final TranslationAdapter adapter = new TranslationAdapter(this.getContext(), translations);
        adapter.setSelected(selected);
        translationList.setAdapter(adapter);

        translationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking a row only moves the highlight and enables the done button; the
                // listener hears nothing until done is pressed.
                adapter.setSelected(translations.get(position));
                adapter.notifyDataSetChanged();
                doneButton.setEnabled(true);
            }
        });

        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                DTTranslation trans = adapter.getSelected();
                // With a null listener the done button does nothing.
                if (listener != null)
                    listener.onTranslationSelected(trans);
            }
        });
    }

    public interface TranslationSelectListener {
        public void onTranslationSelected(DTTranslation translation);
    }
}
