/*
 * ImageView subclass with three standard constructors and no added behavior; MGScaleImageView
 * builds on it.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MGImageView extends ImageView {
    public MGImageView(Context context) {
        super(context);
    }

    public MGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }
}
