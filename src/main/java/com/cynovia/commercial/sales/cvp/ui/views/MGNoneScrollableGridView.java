/*
 * GridView that measures to the full height of all its rows, so it never needs to scroll inside
 * its parent.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView with scrolling disabled
 */
public class MGNoneScrollableGridView extends GridView {

    public MGNoneScrollableGridView(Context context) {
        super(context);
    }

    public MGNoneScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGNoneScrollableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because a measure spec keeps its mode in the top two
        // bits; AT_MOST lets the grid take all the height its rows need.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Fixes the layout height to that measured height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
