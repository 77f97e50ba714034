/*
 * Checks which screen each kind of user reaches after login, and that a platform chosen by a user
 * of both platforms is kept for later starts. The signIn helper puts wizard_complete 1 and
 * legal_complete 1 before the given flag pairs, so only the flags under test change the landing
 * screen; signIn("hsse_complete", 0) passes a six-item list of three pairs.
 */
package com.cynovia.commercial.sales.cvp.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;

import org.junit.Test;

/** The landing screen each kind of user reaches after login, and choosing a platform. */
public class LandingTest extends BackendTest {

    private Activity signIn(Object... flags) {
        Object[] all = new Object[flags.length + 4];
        all[0] = "wizard_complete";
        all[1] = 1;
        all[2] = "legal_complete";
        all[3] = 1;
        System.arraycopy(flags, 0, all, 4, flags.length);
        return SignedIn.signIn(server, app, all);
    }

    @Test
    public void cvpUserLandsOnTheFolders() {
        assertEquals(FolderActivity.class, signIn().getClass());
    }

    @Test
    public void academyOnlyUserLandsOnTheAcademy() {
        assertEquals(HowToAcademyActivity.class, signIn("cvp", 0, "d_academy", 1).getClass());
    }

    @Test
    public void userWithHsseNotCompleteSeesTheSafetyRulesFirst() {
        assertEquals(HsseActivity.class, signIn("hsse_complete", 0).getClass());
    }

    @Test
    public void userOfBothPlatformsChoosesOneAndLandsThereOnTheNextStart() {
        Activity picker = signIn("d_academy", 1);
        assertEquals(SelectPlatformActivity.class, picker.getClass());

        // Taps the first view with the text "D-ACADEMY" in the picker's window.
        SignedIn.find(picker.getWindow().getDecorView(), "D-ACADEMY", 0).performClick();
        assertEquals(HowToAcademyActivity.class, app.settle().getClass());
        // The choice is stored as "SelectedDAcademy" under "SelectPlatform" in CommonPrefs.
        assertEquals("SelectedDAcademy", picker.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("SelectPlatform", ""));

        app.launch(null);
        // The next start skips the picker and goes from the splash to the academy.
        assertEquals(HowToAcademyActivity.class, SignedIn.awaitScreen(app, SplashActivity.class).getClass());
    }
}
