/*
 * Once the media is prepared, dismisses the activity's loading dialog and starts playback in its
 * videoView.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import android.media.MediaPlayer;

final class VideoStreamingActivityPreparedListener implements MediaPlayer.OnPreparedListener
{
	final VideoStreamingActivity activity;

	VideoStreamingActivityPreparedListener(VideoStreamingActivity videostreamingactivity)
	{
		activity = videostreamingactivity;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaplayer)
	{
		activity.progressDialog.dismiss();
		activity.videoView.start();
	}
}
