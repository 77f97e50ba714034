/*
 * Button that reads its font, a text size level and a press-feedback switch from the MGComponents
 * styled attributes, and dims to half opacity when pressed or disabled. setEnabledStyle also swaps
 * the background between two colour resources.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cynovia.commercial.sales.cvp.util.FontLoader;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.HashMap;
import java.util.Map;

public class MGButton extends Button {

    private static final String TAG = MGButton.class.getSimpleName();
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    public MGButton(Context context) {
        super(context);
    }

    public MGButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of this styleable is read as the font name, 1 as the size level and 2 as the
        // press-feedback flag.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, com.cynovia.cvp.framework.R.styleable.MGComponents);
        String typeface = ta.getString(0);

        // Fonts are skipped in the layout editor preview.
        if (typeface != null && !isInEditMode()) {
            setFontFamily(typeface);
        }

        int textSizeLevel = ta.getInt(1, -1);
        if (textSizeLevel != -1)
            setTextSizeLevel(textSizeLevel);

        // Feedback is on unless the attribute is set to false.
        if (ta.getBoolean(2, true))
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            setAlpha(1.0f);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // While the finger moves, full opacity returns once it leaves the
                            // view's bounds, and half opacity comes back if it moves inside again.
                            if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
                                setAlpha(0.5f);
                            else
                                setAlpha(1.0f);
                            break;
                    }
                    // Returning false leaves the event to the button, so normal click handling
                    // still runs.
                    return false;
                }
            });

        // The TypedArray must be recycled after the last read.
        ta.recycle();
    }

    public final void setTextSizeLevel(int level) {

        // The level is scaled by 0.75 into sp: level 20 gives 15 sp.
        float tswm = level * 0.75f;
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, tswm);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.setAlpha(enabled ? 1 : 0.5f);
    }

    public final void setEnabledStyle(boolean enabled) {
        // Calls the superclass directly, bypassing this class's setEnabled override, and sets the
        // alpha itself.
        super.setEnabled(enabled);
        this.setAlpha(enabled ? 1 : 0.5f);
        if (enabled) {
            this.setBackgroundColor(getResources().getColor(R.color.yellow_f4d118));
        } else {
            this.setBackgroundColor(getResources().getColor(R.color.grey_buttons_grey_d9d9d9));
        }
    }

    public final void setTextColorRes(int colorRes) {
        this.setTextColor(getResources().getColor(colorRes));
    }

    public final void setFontFamily(String typefaceName) {

        this.setTypeface(FontLoader.loadTypeface(getContext(), typefaceName));
    }

}
