/*
 * Backs a single-selection list of the locales LocaleManager offers, drawing each as a text row
 * whose colours follow its selection state. The locales are copied once at construction, so
 * positions refer to that snapshot.
 */
package com.cynovia.commercial.sales.cvp.ui.login;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

public final class LocaleAdapter extends SelectionListAdapter {

    private LayoutInflater inflater;
    private List<CVPLocale> locales = new ArrayList<>();

    public LocaleAdapter(LayoutInflater inflater) {
        super(false);
        this.inflater = inflater;
        locales.addAll(LocaleManager.getLocales());
    }

    public final int getCount() {
        return locales.size();
    }

    public final Object getItem(int i) {
        return getLocale(i);
    }

    private CVPLocale getLocale(int i) {
        return locales.get(i);
    }

    /**
     * The position doubles as the id, so ids hold only while the list stays unchanged.
     */
    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        CVPLocale cvplocale = getLocale(i);

        MGTextView textview;
        // A recycled row is reused only when it is already an MGTextView; otherwise a new row is
        // inflated with no parent.
        if (view instanceof MGTextView) {
            textview = (MGTextView) view;
        } else {
            textview = (MGTextView) inflater.inflate(R.layout.firsttime_listrow, null);
        }
        // Colour and background are both reset on every call, so a recycled row never keeps a
        // previous selection state.
        textview.setTextColorRes(isSelected(i) ? R.color.white_ffffff : R.color.grey_itemlist_super_dark_333333);
        textview.setText(cvplocale.getDisplayName());
        textview.setBackgroundResource(isSelected(i) ? R.drawable.wizard_bar_selected_yellow : R.drawable.wizard_bar_grey);
        return textview;
    }

}
