package com.cynovia.commercial.sales.cvp.ui.academy.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Plays a tutorial block's downloaded video. The spinner runs until the player is prepared
 * (VideoAcademyActivity$1). No anonymous classes here: VideoAcademyActivity$1 is a top-level file.
 */
public class VideoAcademyActivity extends AbstractActivity {

    VideoView videoView;
    private ImageView progressCircle;

    public static void start(Activity activity, int blockId, int pageNumber) {
        Intent intent = new Intent(activity, VideoAcademyActivity.class);
        intent.putExtra("StartTime", 0L);
        intent.putExtra("BlockId", blockId);
        intent.putExtra("pageNumber", pageNumber);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.activity_video_academy);
        Block block = BlockDao.getById(getIntent().getExtras().getInt("BlockId"));

        progressCircle = (ImageView) findViewById(R.id.progressCircle);
        Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        progressCircle.setVisibility(View.VISIBLE);
        progressCircle.startAnimation(spinAnimation);

        videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new VideoAcademyActivity$1(this));
        videoView.setVideoURI(Uri.fromFile(block.getDataFile()));
    }

    private void hideProgress() {
        progressCircle.clearAnimation();
        progressCircle.setVisibility(View.GONE);
    }

    static void access$800(VideoAcademyActivity activity) {
        activity.hideProgress();
    }
}
