/*
 * Image view that keeps its drawable's aspect ratio when the parent gives only a width or only a
 * height.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * ImageView which scales its size to the size of its image
 */
public class MGScaleImageView extends MGImageView {
    public MGScaleImageView(Context context) {
        super(context);
    }

    public MGScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGScaleImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            // The sizes are read without regard to the spec mode.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (height == 0 && width == 0) {
                setMeasuredDimension(width, height);
            } else if (height == 0) {
                // Height follows width by aspect ratio: a 200x100 image given width 400 is
                // measured 400x200.
                setMeasuredDimension(width, d.getIntrinsicHeight() * width / d.getIntrinsicWidth());
            } else if (width == 0) {
                setMeasuredDimension(d.getIntrinsicWidth() * height / d.getIntrinsicHeight(), height);
            } else {
                setMeasuredDimension(width, height);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
