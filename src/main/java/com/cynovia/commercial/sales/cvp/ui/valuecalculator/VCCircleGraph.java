/*
 * Draws a donut chart in which each value is a fraction of a full turn, filled with a colour
 * cycled from a fixed resource list, and the centre disc is erased with a clearing paint.
 * setValues checks that the fractions sum to one and rebuilds one paint per value. When animation
 * is on, it starts a ValueAnimator that moves endAngle one full turn past startAngle, and onDraw
 * stops drawing at endAngle so the ring sweeps in. The sweep restarts on attach and whenever the
 * view becomes visible, and it is cancelled on detach or when the view is hidden.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

public class VCCircleGraph extends View {

    /**
     * Sector i takes colour i modulo 8, so a ninth value reuses the first colour.
     */
    private static final int[] graphColors = new int[]{
            R.color.graph_1,
            R.color.graph_2,
            R.color.graph_3,
            R.color.graph_4,
            R.color.graph_5,
            R.color.graph_6,
            R.color.graph_7,
            R.color.graph_8
    };

    private int accentColor;
    private List<Paint> sectorPaints;
    private Paint clearPaint;
    private List<Float> values;
    private float startAngle;
    private float endAngle;
    private int diameter = 0;
    private RectF bounds;
    private int thickness;
    private RectF innerBounds;
    private boolean animated;
    private ValueAnimator animator;

    public VCCircleGraph(final Context context) {
        super(context);
        init(null, 0);
    }

    public VCCircleGraph(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VCCircleGraph(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        // The hardware layer makes CLEAR erase pixels only within this view's own layer, so
        // whatever lies behind the view shows through the hole instead of the window beneath being
        // cleared.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);

        sectorPaints = new ArrayList<>();
        values = new ArrayList<>();

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, com.cynovia.cvp.framework.R.styleable.VCCircleGraph, defStyle, 0);

        // Attributes are read by position in the styleable array, so these indices must follow its
        // order: 0 thickness, 1 animated flag, 2 start angle, 3 accent colour.
        thickness = a.getDimensionPixelSize(0,
                getResources().getDimensionPixelSize(R.dimen.default_circle_graph_thick));

        animated = a.getBoolean(1,
                true);

        // Canvas angles run clockwise from the positive x-axis, so the default of 270 starts the
        // first sector at the top of the circle.
        startAngle = a.getFloat(2, 270);
        if (!animated) {
            // Without animation, endAngle is fixed one full turn past the start, so onDraw never
            // clips and every sector appears at once.
            endAngle = startAngle + 360;
        }

        // The accent colour is resolved in this order: the explicit attribute, then an app-defined
        // colorAccent theme attribute (getIdentifier returns 0 when none exists), then the
        // platform colorAccent on API 21 and up, and finally the fallback colour resource.
        int colorAccentId = getContext().getResources().getIdentifier("colorAccent", "attr", getContext().getPackageName());
        if (a.hasValue(3)) {
            accentColor = a.getColor(3,
                    ContextCompat.getColor(getContext(), R.color.purple_641964));
        } else if (colorAccentId != 0) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(colorAccentId, typedValue, true);
            accentColor = typedValue.data;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final TypedArray array = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            accentColor = array.getColor(0, ContextCompat.getColor(getContext(), R.color.purple_641964));
            array.recycle();
        } else {
            accentColor = ContextCompat.getColor(getContext(), R.color.purple_641964);
        }

        a.recycle();
        // values is still empty here, so no paints are built; setValues builds them later.
        createSectorPaints();

        bounds = new RectF();
        innerBounds = new RectF();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        final int availableWidth = getMeasuredWidth() - horizontalPadding;
        final int availableHeight = getMeasuredHeight() - verticalPadding;

        // The diameter is the smaller padded side: measured at 400x300 with 20 px of padding on
        // every side gives 360 against 260, so the diameter is 260 and the view reports 300x300.
        diameter = availableWidth < availableHeight ? availableWidth : availableHeight;

        setMeasuredDimension(diameter + horizontalPadding, diameter + verticalPadding);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The diameter is recomputed from the full size, including padding. With w = h = 300 and
        // 20 px padding, bounds becomes 20,20 to 280,280.
        diameter = w < h ? w : h;

        final int startX = getPaddingLeft();
        final int startY = getPaddingTop();
        final int endX = diameter - getPaddingLeft();
        final int endY = diameter - getPaddingTop();

        bounds.set(startX, startY, endX, endY);
        // The inner oval is inset by thickness on every side, so with a thickness of 40 the
        // example gives 60,60 to 240,240 and the ring is 40 px wide.
        innerBounds.set(bounds.left + thickness, bounds.top + thickness, bounds.right - thickness, bounds.bottom - thickness);
    }

    /**
     * Builds one paint per current value; it has to run after values change so that the indices
     * used by onDraw and getSectorPaint line up.
     */
    private void createSectorPaints() {
        sectorPaints.clear();
        int[] colors = graphColors;
        for (int i = 0, n = values.size(); i < n; ++i) {
            Paint sectorPaint = new Paint();
            sectorPaint.setColor(ContextCompat.getColor(getContext(), colors[i % colors.length]));
            sectorPaint.setStrokeWidth(.1f);
            sectorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sectorPaint.setStrokeCap(Paint.Cap.BUTT);
            sectorPaint.setAntiAlias(true);
            sectorPaints.add(sectorPaint);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (values.size() > 0) {
            float startAngle = this.startAngle;

            for (int i = 0, n = values.size(); i < n; ++i) {
                // Each sector spans value × 360 degrees and starts where the previous one ended:
                // the values 0.25 and 0.75 from 270 cover 270 to 360 and 360 to 630.
                float currentAngleValue = values.get(i) * 360;
                float currentAngleEndValue = startAngle + currentAngleValue;

                // Clip the sector that reaches past the animated end angle
                if (currentAngleEndValue > endAngle) {
                    // In the example, an endAngle of 400 in mid-sweep stops the second sector at
                    // 630 > 400, so only 360 to 400 (diff 40) is drawn and the loop ends.
                    float diff = endAngle - startAngle;
                    canvas.drawArc(bounds, startAngle, diff, true, sectorPaints.get(i));
                    // The inner disc is cleared after every arc, so the centre stays empty however
                    // many sectors are drawn.
                    canvas.drawArc(innerBounds, 0, 360, true, clearPaint);
                    break;
                }

                // If a value has no matching paint, its sector is skipped and startAngle is not
                // advanced for it.
                if (sectorPaints.size() > i) {
                    canvas.drawArc(bounds, startAngle, currentAngleValue, true, sectorPaints.get(i));
                    canvas.drawArc(innerBounds, 0, 360, true, clearPaint);
                    startAngle += values.get(i) * 360;
                }
            }
        }
    }

    /**
     * Keeps the caller's list itself, not a copy. The sum is floored to two decimals before it is
     * compared with 1, so 1.004 becomes 1.00 and passes, while 0.996 becomes 0.99 and fails. On
     * failure, values is emptied, so onDraw draws nothing, and the exception is thrown before the
     * paints or the animation change.
     */
    public final void setValues(final List<Float> values) {
        this.values = values;

        float valueTotal = 0;
        for (Float val : values) {
            valueTotal += val;
        }
        float checkValue = (float) (Math.floor(valueTotal * 100) / 100);
        if (checkValue != 1) {
            this.values = new ArrayList<>();
            throw new RuntimeException("Sum of data need to be 1 and now is " + checkValue);
        } else {
            createSectorPaints();
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animated) {
                beginSweepAnimation();
            }
            invalidate();
        }
    }

    private void beginSweepAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Moves endAngle from startAngle to one full turn past it over 1500 ms, and each update
        // invalidates so that onDraw clips the ring a little further on.
        animator = ValueAnimator.ofFloat(startAngle, startAngle + 360);
        animator.setDuration(1500);
        animator.setInterpolator(new android.support.v4.view.b.a_2());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.start();
    }

    private void cancelSweepAnimation() {
        // A cancel leaves endAngle where the sweep stopped, so a detached or hidden graph keeps
        // that partial ring until a new sweep begins.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public final Paint getSectorPaint(final int sectorIndex) {
        // Returns null for an index beyond the paints built from the last accepted values, and
        // callers that use the result must stay within that count.
        return sectorPaints != null && sectorPaints.size() > sectorIndex ? sectorPaints.get(sectorIndex) : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach restarts the sweep from the start angle, so the ring animates in again every
        // time the view returns to a window.
        if (animated) {
            beginSweepAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelSweepAnimation();
    }

    @Override
    public void setVisibility(final int visibility) {
        final int oldVisibility = getVisibility();
        super.setVisibility(visibility);

        // Only a real change acts, so setting the same visibility again neither restarts nor
        // cancels the sweep.
        if (visibility != oldVisibility) {
            if (visibility == View.VISIBLE && animated) {
                beginSweepAnimation();
            } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
                cancelSweepAnimation();
            }
        }
    }
}
