/*
 * Keeps AcademyActivity's tab row in step with the pager. When its a(int) callback gets a new
 * index, it plays the swap from the old stage, resets the tab colors and stores the index as
 * currentStage, in that order, because animateToStage reads the old value.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.support.v4.view.ViewPager;

final class PageChangeListener implements ViewPager.e {

    final AcademyActivity activity;

    PageChangeListener(AcademyActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void a(int i)
    {
        activity.animateToStage(activity.currentStage, i);
        activity.resetStepButtonColors();
        activity.currentStage = i;
    }

    @Override
    public final void a(int i, float f, int j)
    {
    }

    @Override
    public final void b(int i)
    {
    }
}
