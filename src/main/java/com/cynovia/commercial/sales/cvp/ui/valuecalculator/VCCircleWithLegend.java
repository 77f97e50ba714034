/*
 * Combines a VCCircleGraph with a vertical legend, both inflated from one layout into this frame.
 * setItems first passes each item's fraction to the graph and then builds one legend row per item,
 * whose round marker takes the colour and alpha of the matching sector paint. The graph therefore
 * has to build its paints before the legend reads them.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

public class VCCircleWithLegend extends FrameLayout {

    private VCCircleGraph graph;
    private LinearLayout legendLayout;

    public VCCircleWithLegend(final Context context) {
        this(context, null);
    }

    public VCCircleWithLegend(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VCCircleWithLegend(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.vc_summary_template4_graph, this);

        graph = (VCCircleGraph) findViewById(R.id.graph);
        legendLayout = (LinearLayout) findViewById(R.id.legendLayout);
    }


    /**
     * If the fractions do not sum to 1, graph.setValues throws after the old legend rows were
     * removed, leaving an empty legend and a graph without values.
     */
    public final void setItems(final List<LegendItem> items) throws RuntimeException {
        List<Float> values = new ArrayList<>();

        legendLayout.removeAllViews();

        for (int i = 0; i < items.size(); ++i) {
            values.add(items.get(i).fraction);
        }

        graph.setValues(values);

        for (int i = 0; i < items.size(); ++i) {
            LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setOrientation(LinearLayout.VERTICAL);

            MGTextView txtPercent = new MGTextView(getContext());
            txtPercent.setText(items.get(i).label);
            // mutate gives this row its own drawable state, so colouring the marker does not
            // change other drawables loaded from the same resource.
            GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.legend_circle).mutate();
            // The paint exists at index i because the graph built one paint per value just above.
            background.setColor(graph.getSectorPaint(i).getColor());
            background.setAlpha(graph.getSectorPaint(i).getAlpha());
            txtPercent.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
            txtPercent.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
            txtPercent.setFontFamily("Bold");
            txtPercent.setGravity(Gravity.CENTER_VERTICAL);
            txtPercent.setTextColorRes(R.color.purple_641964);

            MGTextView txtValue = new MGTextView(getContext());
            // Shows the fraction as a percentage with two decimals in the default locale: 0.125
            // gives "% 12.50".
            txtValue.setText("% " + String.format("%.2f", items.get(i).fraction * 100));

            // Indents the value by the label's left compound padding, which covers the marker and
            // its gap, so the value lines up under the label text.
            txtValue.setPadding(txtPercent.getCompoundPaddingLeft(), 0, 0, 0);

            itemLayout.addView(txtPercent);
            itemLayout.addView(txtValue);
            itemLayout.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
            legendLayout.addView(itemLayout);
        }
    }

    /**
     * The fields are public and mutable. fraction is the item's share of the whole circle, from 0
     * to 1, and the fractions of all items must sum to 1 for setItems to succeed.
     */
    public static final class LegendItem {
        public String label;
        public float fraction;
    }
}
