package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynovia.commercial.sales.cvp.util.DeviceInfo;

public class RedLineView extends View {

	private int lineWidth;
	private Paint paint = new Paint();
	private Rect bounds = new Rect();

	public RedLineView(Context context) {
		super(context);
		init();
	}

	public RedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RedLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
    	// Opaque red.
    	paint.setColor(0xFFFF0000);
		bounds.left = 0;
		bounds.top = Math.round(DeviceInfo.dpToPx(getContext(), 4));
		bounds.bottom = 0;
	}

	public final void setLineWidth(float lineWidth) {
		// The fraction is dropped, for example 12.7 becomes 12.
		this.lineWidth = (int)lineWidth;
		// The measured width follows lineWidth, so the view is measured again.
		requestLayout();
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// A width of 0 means the full canvas width. It is stored on the first draw and kept for
		// later draws.
		if(lineWidth == 0) this.lineWidth = canvas.getWidth();
		bounds.right = lineWidth;
		// draw is overridden directly, so no background or other View drawing happens.
		canvas.drawRect(bounds, paint);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is lineWidth, or the full width the parent offers while it is 0, and height is a
        // fixed 4 px.
        setMeasuredDimension(lineWidth == 0 ? getMeasuredWidth() : lineWidth, 4);
    }
}
