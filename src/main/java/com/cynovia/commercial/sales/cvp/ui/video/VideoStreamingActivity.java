/*
 * Builds a black full-screen VideoView with playback controls and shows a blocking progress
 * dialog. It then points the view at a tutorial file whose name combines the user's branch and the
 * current locale, and the prepared, error and completion listeners take over from there.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Streams the app tutorial video. The listeners in this package dismiss the loading dialog and
 * start playback; at the end the wizard opens unless the video was started from the settings.
 */
public class VideoStreamingActivity extends AbstractActivity {

    /**
     * These fields are package-private and set in setUpContent, and the listener classes reach the
     * dialog and the view through them.
     */
    ProgressDialog progressDialog;
    VideoView videoView;

    public static void start(Activity activity, boolean fromSettings) {
        Intent intent = new Intent(activity, VideoStreamingActivity.class);
        intent.putExtra("fromSettings", fromSettings);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new VideoStreamingActivityPreparedListener(this));
        videoView.setOnErrorListener(new VideoStreamingActivityErrorListener(this));
        videoView.setOnCompletionListener(new VideoStreamingActivityCompletionListener(this));

        // The dialog is indeterminate and not cancelable, so it stays up until code dismisses it.
        // It is shown before the URI is set, so loading never runs without it.
        progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_wait), true, false);
        // setVideoURI starts preparing the stream asynchronously, and the prepared listener is
        // called once the video can play.
        videoView.setVideoURI(Uri.parse(getTutorialUrl()));
    }

    /** Same media host and naming as the user guide (GuideDownloadStep): per branch and locale. */
    private static String getTutorialUrl() {
        return AppConfig.mediaUrl + "tutorial/1.4/tutorial_mobile_1.4_" + UserSettingsRepo.get().getBranchName() + "_"
                + LocaleManager.getCurrentLocale().toStringGuides() + ".mp4";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the dialog while finishing keeps its window from outliving the activity; on a
        // plain pause the dialog stays.
        if (isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
