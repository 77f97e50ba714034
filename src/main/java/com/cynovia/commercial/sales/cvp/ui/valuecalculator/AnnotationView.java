/*
 * Inflates the annotation layout, shows the given text in its text view and sets the whole frame
 * to GONE when the text is null or empty, so an empty annotation takes no space in its parent;
 * getView returns that frame.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class AnnotationView {
    public AnnotationView(Context context, String text) {
        super();
        this.view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.vc_annotation, null);

        this.textView = (MGTextView) this.view.findViewById(R.id.annotationTextView);
        this.textView.setText(text);

        if (TextUtils.isEmpty(text)) {
            this.view.setVisibility(View.GONE);
        }
    }

    private FrameLayout view;

    public final FrameLayout getView() {
        return this.view;
    }

    private MGTextView textView;
}
