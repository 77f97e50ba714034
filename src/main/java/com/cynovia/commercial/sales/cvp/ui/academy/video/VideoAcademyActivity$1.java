package com.cynovia.commercial.sales.cvp.ui.academy.video;

import android.media.MediaPlayer;

/**
 * Starts playback only once the player reports it is prepared, so start() never runs before the
 * media is ready.
 */
final class VideoAcademyActivity$1 implements MediaPlayer.OnPreparedListener
{
    final VideoAcademyActivity activity;

    VideoAcademyActivity$1(VideoAcademyActivity videoacademyactivity)
    {
        activity = videoacademyactivity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaplayer)
    {
        VideoAcademyActivity.access$800(activity);
        activity.videoView.requestFocus();
        activity.videoView.start();
    }
}
