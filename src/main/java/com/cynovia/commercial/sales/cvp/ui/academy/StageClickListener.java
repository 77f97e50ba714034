/*
 * Handles a click on one stage tab: logs the tab opening with the stage's sortId, finds the
 * stage's index by name and moves the pager and the tab animation there.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.view.View;

import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.Locale;

final class StageClickListener implements View.OnClickListener {

    final SaleStage stage;
    final AcademyActivity activity;

    StageClickListener(AcademyActivity activity, SaleStage stage)
    {
        this.activity = activity;
        this.stage = stage;
    }

    @Override
    public final void onClick(View view)
    {
        String s = String.format(Locale.ENGLISH, activity.getString(R.string.track_open_tab), Integer.valueOf(stage.getSortId()));
        AnalyticsTracker.trackEvent(activity.getString(R.string.track_dacademy_home), activity.getString(R.string.track_user_interaction), s, "");
        // indexOf gives -1 for a name not in the list, and the first match when names repeat.
        int i = activity.dataManager.getStageNames().indexOf(stage.getName());
        if(activity.viewPager.a().a() >= i + 1)
        {
            activity.resetStepButtonColors();
            activity.viewPager.a(i);
            // The animation starts before currentStage changes, because it reads the old value as
            // its source.
            activity.animateToStage(activity.currentStage, i);
            activity.currentStage = i;
        }
    }

}
