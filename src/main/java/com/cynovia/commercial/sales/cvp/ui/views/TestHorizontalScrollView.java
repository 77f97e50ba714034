/*
 * Horizontal scroll view that passes on focus requests from its children only when the focused
 * view is an MGEditText; its other overrides just call the superclass.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class TestHorizontalScrollView extends HorizontalScrollView {
    public TestHorizontalScrollView(Context context) {
        super(context);
    }

    public TestHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int lt, int t1, int lt2, int t12) {
        super.onScrollChanged(lt, t1, lt2, t12);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
    }

    @Override
    public void requestChildFocus(View child, View focused) {

        // Focus on any other view is not passed up, so the superclass does not scroll that child
        // into view and ancestors are not told of the focus change.
        if (focused instanceof MGEditText)
            super.requestChildFocus(child, focused);
    }
}
