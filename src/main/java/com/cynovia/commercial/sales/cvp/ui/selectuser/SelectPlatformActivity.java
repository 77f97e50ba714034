/*
 * Shows a white full-screen column with two red buttons, one per platform. A tap stores the
 * choice, closes this screen and opens the chosen platform's start screen. Both targets get the
 * launch time, and the CVP target also gets the share object that start placed in the intent.
 */
package com.cynovia.commercial.sales.cvp.ui.selectuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Platform picker for users with both CVP and D-Academy: the two buttons are the hand-written
 * listeners CvpButtonListener and AcademyButtonListener, which read "share" and "StartTime".
 */
public class SelectPlatformActivity extends AbstractActivity {

    /**
     * Both extras are always put here, so getExtras is non-null when the screen is opened through
     * this method. The listeners read the extras back by the same keys.
     */
    public static void start(Activity activity, ShareObject shareObject, long startTime) {
        Intent intent = new Intent(activity, SelectPlatformActivity.class);
        intent.putExtra("share", shareObject);
        intent.putExtra("StartTime", startTime);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        // The extras bundle is read once and shared by both listeners, which keep it until a
        // button is tapped.
        Bundle extras = getIntent().getExtras();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getResources().getColor(R.color.white_ffffff));
        addPlatformButton(root, "CVP", new CvpButtonListener(this, extras));
        addPlatformButton(root, "D-ACADEMY", new AcademyButtonListener(this, extras));
        setContentView(root);
    }

    private void addPlatformButton(LinearLayout root, String label, View.OnClickListener listener) {
        MGButton button = new MGButton(this);
        button.setText(label);
        button.setTextColorRes(R.color.white_ffffff);
        button.setBackgroundColor(getResources().getColor(R.color.red_dd1d21));
        button.setOnClickListener(listener);
        // Each button is 40 percent of the screen width in pixels, truncated: on a 1080-pixel-wide
        // screen that is 432.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.4f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 24 top and bottom margins are raw pixels, so 48 pixels separate the two buttons.
        params.setMargins(0, 24, 0, 24);
        root.addView(button, params);
    }

    /** Stores the chosen platform where the header picker reads it and closes the picker. */
    static void choosePlatform(SelectPlatformActivity activity, String platform) {
        // finish only marks the activity to close, so the caller can still start the next activity
        // with it as the context afterwards.
        savePlatform(activity, platform);
        activity.finish();
    }

    static final class CvpButtonListener implements View.OnClickListener {

        CvpButtonListener(final SelectPlatformActivity activity, final Bundle bundle) {
            this.activity = activity;
            this.extras = bundle;
        }

        @Override
        public final void onClick(View v) {
            // The choice is stored and the picker finished before FolderActivity opens, so going
            // back from there does not return to the picker.
            SelectPlatformActivity.choosePlatform(this.activity, "SelectedCVP");
            // "share" is cast to ShareObject. getLong yields 0 if "StartTime" is absent.
            FolderActivity.start(this.activity, (ShareObject) this.extras.get("share"), this.extras.getLong("StartTime"));
        }

        @SuppressWarnings("hiding")
        final SelectPlatformActivity activity;
        @SuppressWarnings("hiding")
        final Bundle extras;
    }

    static final class AcademyButtonListener implements View.OnClickListener {

        AcademyButtonListener(final SelectPlatformActivity activity, final Bundle bundle) {
            this.activity = activity;
            this.extras = bundle;
        }

        @Override
        public final void onClick(View v) {
            SelectPlatformActivity.choosePlatform(this.activity, "SelectedDAcademy");
            // Only "StartTime" is read here. getLong yields 0 if it is absent.
            HowToAcademyActivity.start(this.activity, this.extras.getLong("StartTime"));
        }

        @SuppressWarnings("hiding")
        final SelectPlatformActivity activity;
        @SuppressWarnings("hiding")
        final Bundle extras;
    }
}
