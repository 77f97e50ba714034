/*
 * Builds one pager page per sale stage: a grid of that stage's blocks backed by its own
 * BlockAdapter, or a centred empty-content text when the stage has no blocks. Each created view is
 * added to the container and returned as the page key, and the removal method takes it out again.
 * getItemPosition reports every page as gone, so after setStages and a refresh each page is
 * rebuilt from the new array. Tapping a grid cell passes that block to the activity to open it.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.support.v4.view.ViewPager;
import android.support.v4.view.s;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class SaleStagePagerAdapter extends s {

	private AcademyActivity activity;
	private SaleStage[] stages;
    private LayoutInflater inflater;
	
	public SaleStagePagerAdapter(AcademyActivity activity, SaleStage[] stages) {
		this.activity = activity;
		this.stages = stages;
        this.inflater = activity.getLayoutInflater();
	}

	// Number of pages
	@Override
	public int a() {
		return stages.length;
	}

	// Whether the page view belongs to the given object
	@Override
	public boolean b(View view, Object object) {
		// Page creation returns the view itself as the key, so identity comparison is enough.
		return view == object;
	}
	
	/**
	 * Replaces only the array; shown pages change once a refresh runs.
	 */
	public void setStages(SaleStage[] stages) {
		this.stages = stages;
	}

    // Refreshes the pages
    @Override
    public void b() {
        super.b();
    }

	// Reports every page as gone, so a refresh rebuilds each page with its stage's current blocks
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	// Removes a page view from the pager
	@Override
	public void a(View container, Object object) {
		((ViewPager) container).removeView((View)object);
	}

	// Creates the page view for the given position
	@Override
	public Object a(View container, final int position) {
        View view;
		// The position must lie within the stages array.
		final SaleStage stage = stages[position];

		if (stage.getBlocks().size() > 0) {
            view = inflater.inflate(R.layout.sale_stage_gridview, null);
            final GridView grid = (GridView)view;
            // A new adapter per page copies and sorts the stage's blocks.
            grid.setAdapter(new BlockAdapter(activity, stage));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Read from the grid's adapter so the click position maps to the sorted order,
                    // not the stage's list.
                    Block block = ((BlockAdapter)grid.getAdapter()).getBlock(position);
                    activity.openBlock(block);
                }
            });
            ((ViewPager) container).addView(view);
		} else {
            // Stages without blocks get a plain text page instead of an empty grid.
            TextView textView = new TextView(activity);
            textView.setText(activity.getString(R.string.content_empty));
            textView.setGravity(Gravity.CENTER);
            view = textView;
            ((ViewPager) container).addView(view);
		}

		return view;
	}
}
