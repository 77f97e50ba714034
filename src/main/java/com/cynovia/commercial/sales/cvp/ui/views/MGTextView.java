/*
 * Text view that takes its font and size level from the MGComponents attributes, fades to half
 * opacity when disabled, and serves as a CellView over its text with no selection index.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.CellView;
import com.cynovia.commercial.sales.cvp.util.FontLoader;
import com.cynovia.cvp.framework.R;

public class MGTextView extends TextView implements CellView {
    public MGTextView(Context context) {
        super(context);
    }

    public MGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MGComponents);
        String typeface = ta.getString(0);

        if (typeface != null && !isInEditMode()) {
            setFontFamily(typeface);
        }

        // -1 marks the attribute as absent and leaves the default text size.
        int textSizeLevel = ta.getInt(1, -1);
        if (textSizeLevel != -1) {
            setTextSizeLevel(textSizeLevel);
        }

        ta.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha is 1 when enabled and 0.5 when not, so the state shows even without a disabled
        // text colour.
        this.setAlpha(enabled ? 1 : 0.5f);
    }

    public final void setTextSizeLevel(int level) {

        // The level times 0.75 in sp: level 24 gives 18 sp.
        float tsSp = level * 0.75f;
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsSp);

    }

    public final void setTextColorRes(int colorRes) {
        this.setTextColor(getResources().getColor(colorRes));
    }

    public final void setFontFamily(String typefaceName) {

        this.setTypeface(FontLoader.loadTypeface(getContext(), typefaceName));
    }

    @Override
    public String getTextCell() {
        return getText().toString();
    }

    @Override
    public void setTextCell(String text) {
        setText(text);
    }

    @Override
    public int getSelectedIndex() {
        // A text view has no selection, so -1 is returned.
        return -1;
    }

}
