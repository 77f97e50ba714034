/*
 * Checks both ways into the tutorial video: from the settings dialog and from the first-run
 * wizard. The play helper fires Robolectric's ShadowVideoView listeners by hand, because no media
 * really plays. Each test then checks which screen follows once the video activity finishes.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The tutorial video, from settings and from the first-run wizard. */
public class TutorialVideoTest extends BackendTest {

    @Test
    public void fromSettingsTheVideoPlaysAndClosesBackToTheScreen() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        screen.findViewById(R.id.settingsButton).performClick();
        SignedIn.idle();
        screen.getSettingsDialog().getContentView().findViewById(R.id.relativeSettingsVideo).performClick();
        VideoStreamingActivity video = (VideoStreamingActivity) app.settle();
        // The URI is the fake server's files address plus the tutorial path for the DISTRIBUTOR
        // flavour and en-GB.
        assertEquals(server.filesUrl() + "tutorial/1.4/tutorial_mobile_1.4_DISTRIBUTOR_en-GB.mp4", shadowOf(video.videoView).getVideoURIString());

        play(video);
        // No activity is queued after the video finishes, so the user is left on the screen that
        // opened it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void fromTheWizardTheVideoReturnsToTheWizardSteps() {
        // Flags are set on the server before login so that login leads to FirstTimeActivity, as
        // the cast below expects.
        SignedIn.setFlags(server, "cvp", 1, "d_academy", 0, "hsse_complete", 1);
        Activity login = app.launch(null);
        SignedIn.requestToken(app, login, SignedIn.EMAIL);
        SignedIn.logIn(login, server.store().lastToken(SignedIn.EMAIL));
        SignedIn.acceptLegal(login);
        FirstTimeActivity wizard = (FirstTimeActivity) SignedIn.awaitScreen(app);
        wizard.findViewById(R.id.imageViewVideoTutorial).performClick();
        VideoStreamingActivity video = (VideoStreamingActivity) app.settle();

        play(video);
        Activity next = app.settle();
        // Finishing the video must start the wizard again with the SkipTutorial extra true.
        assertTrue(next instanceof FirstTimeActivity && next.getIntent().getBooleanExtra("SkipTutorial", false));
    }

    /** The player prepares (the loading dialog goes, playback starts) and then completes. */
    private static void play(VideoStreamingActivity video) {
        assertTrue(video.progressDialog.isShowing());
        ShadowVideoView player = shadowOf(video.videoView);
        // Listeners get a null MediaPlayer, so this works only while the activity's handlers
        // ignore that argument.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(video.progressDialog.isShowing());
        assertTrue(video.videoView.isPlaying());
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
