/*
 * Edit field that takes its font and size level from the MGComponents attributes and serves as a
 * CellView over its text. It also tells an optional listener when the back key reaches it before
 * the input method does.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.CellView;
import com.cynovia.commercial.sales.cvp.util.FontLoader;
import com.cynovia.cvp.framework.R;

public class MGEditText extends EditText implements CellView {

    private BackPressedListener backPressedListener;

    public MGEditText(Context context) {
        super(context);
    }

    public MGEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MGComponents);
        String typeface = ta.getString(0);

        if (typeface != null && !isInEditMode()) {
            setFontFamily(typeface);
        }

        // Same scaling as the other views here: level 16 gives 12 sp, and -1 means the attribute
        // is absent.
        int textSizeLevel = ta.getInt(1, -1);
        if (textSizeLevel != -1) {
            float tswm = textSizeLevel * 0.75f;
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, tswm);
        }

        ta.recycle();
    }

    public final void setFontFamily(String typefaceName) {
        this.setTypeface(FontLoader.loadTypeface(getContext(), typefaceName));
    }

    public final void setBackPressedListener(BackPressedListener listener) {
        backPressedListener = listener;
    }

    @SuppressWarnings("unused")
    public interface BackPressedListener {
        void onBackPressed();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so the listener is called for each back key event seen
        // here; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressedListener != null) {
                backPressedListener.onBackPressed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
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
        // A text field has no selection, so -1 is returned.
        return -1;
    }
}
