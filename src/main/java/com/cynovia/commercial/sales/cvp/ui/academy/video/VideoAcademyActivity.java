/*
 * Shows a spinning image while the block's local video file is prepared. PreparedListener then
 * hides the spinner and starts playback. The block is looked up by the BlockId extra that start
 * puts in the intent. The video view is package-visible so the static listener can reach it
 * through its activity reference.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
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
 * (PreparedListener).
 */
public class VideoAcademyActivity extends AbstractActivity {

    /**
     * Package-private so PreparedListener can focus and start it.
     */
    VideoView videoView;
    private ImageView progressCircle;

    /**
     * StartTime and pageNumber are put in the intent, but setUpContent reads only BlockId.
     */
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
        // Requires extras with BlockId, as start supplies. Launching the activity without them
        // makes getExtras() null.
        Block block = BlockDao.getById(getIntent().getExtras().getInt("BlockId"));

        progressCircle = (ImageView) findViewById(R.id.progressCircle);
        Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        // Infinite repeat keeps the spinner running until hideProgress clears it.
        spinAnimation.setRepeatCount(Animation.INFINITE);
        progressCircle.setVisibility(View.VISIBLE);
        progressCircle.startAnimation(spinAnimation);

        videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new PreparedListener(this));
        // Set after the prepared listener, so the listener is already registered when preparation
        // finishes. The file comes from the block's local data, so no network is used.
        videoView.setVideoURI(Uri.fromFile(block.getDataFile()));
    }

    private void hideProgress() {
        // clearAnimation stops the infinite spin; hiding the view alone would leave it running.
        progressCircle.clearAnimation();
        progressCircle.setVisibility(View.GONE);
    }

    /**
     * Starts playback only once the player reports it is prepared, so start() never runs before the
     * media is ready.
     */
    static final class PreparedListener implements MediaPlayer.OnPreparedListener
    {
        /**
         * A strong reference to the activity, held for as long as the player keeps this listener.
         */
        final VideoAcademyActivity activity;

        PreparedListener(VideoAcademyActivity videoacademyactivity)
        {
            activity = videoacademyactivity;
        }

        @Override
        public final void onPrepared(MediaPlayer mediaplayer)
        {
            activity.hideProgress();
            activity.videoView.requestFocus();
            activity.videoView.start();
        }
    }
}
