/*
 * On a playback error, dismisses the loading dialog and returns true, which tells MediaPlayer the
 * error is handled, so the completion listener is not called.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import android.media.MediaPlayer;

final class VideoStreamingActivityErrorListener implements MediaPlayer.OnErrorListener
{
	final VideoStreamingActivity activity;

	VideoStreamingActivityErrorListener(VideoStreamingActivity videostreamingactivity)
	{
		activity = videostreamingactivity;
	}

	@Override
	public final boolean onError(MediaPlayer mediaplayer, int i, int j)
	{
		activity.progressDialog.dismiss();
		return true;
	}
}
