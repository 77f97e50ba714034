/*
 * Robolectric tests of the HSSE screen, reached when a user with d_academy 1 and hsse_complete 0
 * signs in. They walk the three-rule carousel and the two other-rule pages, and open the video,
 * PDF and web link. They also cover reaching the screen from settings after the first HSSE
 * download failed. signInToHsse waits for the carousel adapter, which centreRule needs. animate
 * advances the main looper after each arrow click, and frontOtherRule finds the page that is in
 * front.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** HSSE jobs H1-H3 from the launcher: a non-UIB user with hsse_complete 0 signs in. */
public class HsseJobsTest extends BackendTest {

    /**
     * Asserts that sign-in lands on HsseActivity, then waits up to 10 s for the carousel adapter,
     * since centreRule dereferences it.
     */
    private HsseActivity signInToHsse() {
        Activity screen = SignedIn.signIn(server, app, "d_academy", 1, "hsse_complete", 0);
        assertEquals(HsseActivity.class, screen.getClass());
        HsseActivity hsse = (HsseActivity) screen;
        SignedIn.waitUntil(() -> hsse.lifeSavingRulesAdapter != null, 10000);
        return hsse;
    }

    private static void animate() {
        // Advances the paused main looper by 1200 ms so the slide started by an arrow click runs
        // before its result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    private static String centreRule(HsseActivity hsse) {
        return ((TextView) hsse.lifeSavingRulesAdapter.findViewById(R.id.hsseCarrouselCenterText)).getText().toString();
    }

    /** The other-rule page standing at x 0 in its container. */
    private static View frontOtherRule(HsseActivity hsse) {
        // A page counts as in front only when it is visible and its x is exactly 0; if no page
        // matches, the helper throws, failing the test.
        ViewGroup container = hsse.findViewById(R.id.hsseOtherSafetyRulesContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View page = container.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE && page.getX() == 0f) {
                return page;
            }
        }
        throw new AssertionError("no page in front");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void readTheRulesCompletesHsseAndGoesOnToThePlatformChoice() {
        HsseActivity hsse = signInToHsse();
        // Sign-in has already fetched /api/hsse and stored image 1.png.
        assertTrue(server.store().requests.contains("GET /api/hsse") && StorageFiles.hasHsseFile("1.png"));

        assertEquals("Work with a valid permit", centreRule(hsse));
        // Right once, then left twice, nets one step left of the first rule; with three rules that
        // lands on the last, so the carousel wraps around.
        hsse.findViewById(R.id.hsseLifeSafetyRulesRightArrow).performClick();
        animate();
        assertEquals("Protect yourself against a fall", centreRule(hsse));
        hsse.findViewById(R.id.hsseLifeSafetyRulesLeftArrow).performClick();
        animate();
        hsse.findViewById(R.id.hsseLifeSafetyRulesLeftArrow).performClick();
        animate();
        assertEquals("Wear your seat belt", centreRule(hsse));

        // Two other-rule pages exist; the right arrow brings Safe lifting in front of Safe
        // driving.
        assertEquals(2, ((ViewGroup) hsse.findViewById(R.id.hsseOtherSafetyRulesContainer)).getChildCount());
        assertEquals("Safe driving", text(frontOtherRule(hsse), R.id.hsseOtherSafetyRulesTitle));
        hsse.findViewById(R.id.hsseOtherSafetyRulesRightArrow).performClick();
        animate();
        assertEquals("Safe lifting", text(frontOtherRule(hsse), R.id.hsseOtherSafetyRulesTitle));

        // Server and local settings already read complete before Done is pressed; Done then opens
        // the platform picker.
        assertEquals(1, server.store().user(SignedIn.EMAIL).optInt("hsse_complete"));
        assertTrue(UserSettingsRepo.get().isHsseComplete());
        hsse.findViewById(R.id.hsseDoneButton).performClick();
        assertEquals(SelectPlatformActivity.class, app.settle().getClass());
    }

    @Test
    public void playTheVideoAndOpenTheDocumentOrLink() {
        HsseActivity hsse = signInToHsse();
        View video = frontOtherRule(hsse);

        // The video starts with request code 1 and type video/mp4 and shares the stored
        // video_4.mp4; the PDF uses request code 0.
        video.findViewById(R.id.hsseOtherSafetyRulesPlayIcon).performClick();
        IntentForResult played = shadowOf(hsse).getNextStartedActivityForResult();
        assertEquals(1, played.requestCode);
        assertEquals("video/mp4", played.intent.getType());
        SignedIn.assertShares(played.intent, played.intent.getData(), StorageFiles.getHsseFileByName("video_4.mp4"));

        video.findViewById(R.id.hsseOpenDocumentButton).performClick();
        IntentForResult document = shadowOf(hsse).getNextStartedActivityForResult();
        assertEquals(0, document.requestCode);
        assertEquals("application/pdf", document.intent.getType());
        SignedIn.assertShares(document.intent, document.intent.getData(), StorageFiles.getHsseFileByName("document_4.pdf"));

        hsse.findViewById(R.id.hsseOtherSafetyRulesRightArrow).performClick();
        animate();
        View link = frontOtherRule(hsse);
        // The link page hides its play icon, and its open button starts ACTION_VIEW on the rule's
        // URL.
        assertEquals(View.GONE, link.findViewById(R.id.hsseOtherSafetyRulesPlayIcon).getVisibility());
        link.findViewById(R.id.hsseOpenDocumentButton).performClick();
        Intent opened = shadowOf(hsse).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/lifting", opened.getDataString());

        // With checkActivities(true), Robolectric fails any start that no activity resolves, so
        // the app shows its application_not_available toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.findViewById(R.id.hsseOpenDocumentButton).performClick();
        assertEquals(hsse.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());

        // After document_4.pdf is deleted, moving right wraps back to Safe driving, whose open
        // button is now INVISIBLE.
        StorageFiles.deleteHsseFile("document_4.pdf");
        hsse.findViewById(R.id.hsseOtherSafetyRulesRightArrow).performClick();
        animate();
        View rebound = frontOtherRule(hsse);
        assertEquals("Safe driving", text(rebound, R.id.hsseOtherSafetyRulesTitle));
        assertEquals(View.INVISIBLE, rebound.findViewById(R.id.hsseOpenDocumentButton).getVisibility());
    }

    @Test
    public void hsseOpenedFromSettingsDownloadsTheRulesWhenNoneAreStored() {
        // Failing the first HSSE request leaves nothing stored, so sign-in goes straight to the
        // platform picker.
        server.failNext("hsse", 500, "HSSE unavailable");
        Activity picker = SignedIn.signIn(server, app, "d_academy", 1, "hsse_complete", 0);
        assertEquals(SelectPlatformActivity.class, picker.getClass());
        assertEquals(0, HsseRepository.getAllWithRules().length);

        // Reaches HSSE through D-ACADEMY, the how-to screen's settings and its HSSE row; the
        // screen first shows the downloading message.
        clickText(picker, "D-ACADEMY");
        Activity howTo = app.settle();
        assertEquals(HowToAcademyActivity.class, howTo.getClass());
        howTo.findViewById(R.id.settingsButton).performClick();
        SignedIn.idle();
        howTo.findViewById(R.id.relativeSettingsHsse).performClick();
        HsseActivity hsse = (HsseActivity) app.settle();
        assertEquals(hsse.getString(R.string.hsse_downloading), hsse.messageView.getText().toString());
        // Idles the main looper in 100 ms steps until the main container shows, giving up after 30
        // s of wall-clock time.
        for (long end = System.currentTimeMillis() + 30000; !hsse.mainContainer.isShown() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(hsse.mainContainer.isShown());
        assertFalse(hsse.loaderContainer.isShown());

        // The download stores three rules, two other rules and all six media files.
        Hsse stored = HsseRepository.getAllWithRules()[0];
        assertEquals(3, stored.getHsseRules().size());
        assertEquals(2, stored.getHsseOtherRules().size());
        for (String file : new String[] {"1.png", "2.png", "3.jpg", "video_4.mp4", "document_4.pdf", "preview_5.png"}) {
            assertTrue(file, StorageFiles.hasHsseFile(file));
        }
        assertEquals("Work with a valid permit", centreRule(hsse));
        assertTrue(UserSettingsRepo.get().isHsseComplete());

        // Opened from settings, Done just finishes the screen instead of opening the platform
        // picker.
        hsse.findViewById(R.id.hsseDoneButton).performClick();
        assertTrue(hsse.isFinishing());
    }

    /**
     * Finds a view by its label under the window's decor view, failing with the label as message
     * when none matches.
     */
    private static void clickText(Activity screen, String label) {
        View button = SignedIn.find(screen.getWindow().getDecorView(), label, 0);
        assertNotNull(label, button);
        button.performClick();
    }
}
