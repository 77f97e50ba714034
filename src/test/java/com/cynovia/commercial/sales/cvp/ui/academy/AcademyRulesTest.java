/*
 * UI tests against the test backend that open the academy from the how-to grid and check two sync
 * paths. In the first, a failed block sync still leaves six stage pages. In the second, a language
 * switch sends the app back to the how-to screen, fetches the stages again and keeps a survey
 * saved on the server. Both tests sign in through SignedIn and then call openAcademy; requests
 * counts the server's logged requests by prefix to show how many fetches happened.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.settings.SettingsWindow;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The branches the academy sync rests on: a failed block sync, and a change of language. */
public class AcademyRulesTest extends BackendTest {

    /**
     * Clicks the first tile of the how-to grid and takes the screen app.settle returns. It then
     * waits up to 10000 ms until the pager adapter is set and the update button is enabled, so the
     * assertions run after loading has finished.
     */
    private AcademyActivity openAcademy(Activity howTo) {
        GridView tiles = howTo.findViewById(R.id.gridViewHowTo);
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        AcademyActivity academy = (AcademyActivity) app.settle();
        SignedIn.waitUntil(() -> academy.pagerAdapter != null && academy.updateButton.isEnabled(), 10000);
        return academy;
    }

    /**
     * Returns a count rather than a boolean, so a test can tell one fetch from two.
     */
    private long requests(String prefix) {
        return server.store().requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void theStoredStagesShowWhenTheBlockSyncFails() {
        Activity howTo = SignedIn.signIn(server, app, "d_academy", 1, "cvp", 0);
        // The failure is queued before the academy opens, so the first block sync is the one that
        // fails.
        server.failNext("block/", 500, "Sync unavailable");

        AcademyActivity academy = openAcademy(howTo);

        // Exactly one sync request is logged, so the failure is not retried, yet the update button
        // works and all six stages are shown.
        assertEquals(1, requests("GET /api/block/?method=sync"));
        assertTrue(academy.updateButton.isEnabled());
        assertEquals(6, academy.stepButtons == null ? 0 : academy.stepButtons.size());
        assertEquals(6, academy.viewPager.getChildCount());
    }

    @Test
    public void aNewLanguageReloadsTheStagesAndTheSavedSurveys() throws Exception {
        JSONObject item = new JSONObject().put("survey_block_user_id", 700).put("sort_id", 0).put("question", "Visit planned?").put("answer", "Yes").put("check", 1);
        // A saved survey owned by the signed-in user for block 605, with one checked answer, is
        // put in the store before sign-in so it can be checked after the reload.
        server.store().list("mysurvey").put(new JSONObject().put("id", 700).put("_owner", SignedIn.EMAIL).put("block_id", 605)
                .put("name", "Saved visit").put("content", new JSONArray().put(item)));
        AcademyActivity academy = openAcademy(SignedIn.signIn(server, app, "d_academy", 1, "cvp", 0));
        // Baseline of one stage fetch, so the later count of 2 means exactly one reload.
        assertEquals(1, requests("GET /api/salestage"));

        academy.findViewById(R.id.settingsButton).performClick();
        SignedIn.idle();
        SettingsWindow settings = academy.getSettingsDialog();
        // Calls the dialog's handler directly with the locale LocaleManager finds for de_DE,
        // instead of clicking a list row.
        settings.onLanguageSelected(LocaleManager.findLocale("de_DE"));

        // awaitScreen is told to wait while AcademyActivity is showing, and the screen it returns
        // must be the how-to screen.
        assertEquals(HowToAcademyActivity.class, SignedIn.awaitScreen(app, AcademyActivity.class).getClass());
        assertEquals(2, requests("GET /api/salestage"));
        assertEquals("de_DE", LocaleManager.loadAcademyLocale(academy).toString());
        MySurvey[] saved = MySurveyDao.getAllByChecklist(true);
        assertEquals(1, saved.length);
        assertEquals("Saved visit", saved[0].getName());
        assertEquals("Yes", saved[0].getUserSurveys()[0].getAnswer());
        assertTrue(saved[0].getUserSurveys()[0].isChecked());
    }
}
