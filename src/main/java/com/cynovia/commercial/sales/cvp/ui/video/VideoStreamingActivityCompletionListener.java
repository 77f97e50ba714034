/*
 * Ends the video screen when playback completes, first opening the skip-tutorial start of
 * FirstTimeActivity unless the launching intent carries fromSettings set to true.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import android.media.MediaPlayer;

import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;

final class VideoStreamingActivityCompletionListener implements MediaPlayer.OnCompletionListener
{
	final VideoStreamingActivity activity;

	VideoStreamingActivityCompletionListener(VideoStreamingActivity videostreamingactivity)
	{
		activity = videostreamingactivity;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaplayer)
	{
		if (!activity.getIntent().getBooleanExtra("fromSettings", false)) FirstTimeActivity.startSkipTutorial(activity);
		activity.finish();
	}
}
