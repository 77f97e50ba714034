/*
 * Runs once after the pager's first layout to select the stage held in currentStage, such as one
 * passed in through the saleStageIndex extra.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.view.ViewTreeObserver;

import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;

final class StageLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener
 {

    final ViewTreeObserver observer;
    final AcademyActivity activity;

    StageLayoutListener(AcademyActivity activity, ViewTreeObserver observer)
    {
        this.activity = activity;
        this.observer = observer;
    }

    @Override
    public final void onGlobalLayout()
    {
        // Removed first, so the listener fires only once for each setUpPager call.
        observer.removeGlobalOnLayoutListener(this);
        // currentStage must be lower than the number of stages, or the array access throws. The
        // name lookup returns the same index unless an earlier stage has the same name.
        SaleStage stage = activity.dataManager.getStages()[activity.currentStage];
        int i = activity.dataManager.getStageNames().indexOf(stage.getName());
        if(activity.viewPager.a().a() >= i + 1)
        {
            activity.resetStepButtonColors();
            activity.viewPager.a(i);
            activity.animateToStage(activity.currentStage, i);
            activity.currentStage = i;
        }
    }
}
