/*
 * Drives the first-run tag wizard through the app's own screens, then checks what reached the
 * server's user record, the local store and the server's request log. Each test first prepares
 * server data or user flags, then signs in or launches the app, then reads the results. The
 * helpers rows and pick read and tap a step's ListView by tag name, so the tests never depend on
 * row positions. Request order is checked by comparing positions in the server's recorded request
 * list.
 */
package com.cynovia.commercial.sales.cvp.firsttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.commercial.sales.cvp.ui.firsttime.WizardPagerAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The first-run wizard of a user whose wizard_complete is 0. */
public class WizardTest extends BackendTest {

    /**
     * Reads every adapter item as a Tag and returns the names in adapter order, so callers can
     * compare with List.of and check both content and order of a step.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Tag) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static void pick(ListView list, String name) {
        // The name must be listed: an absent name makes indexOf return -1, and that -1 is passed
        // on as the position.
        int at = rows(list).indexOf(name);
        // Builds the row view and passes the index as both position and id, so the list's
        // item-click listener reacts as it would to a tap.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // SignedIn.idle follows each tap so the caller's next click or assertion starts from a
        // settled screen.
        SignedIn.idle();
    }

    @Test
    public void theChosenTagsAreSentWithWizardCompleteAndTheSyncLeadsOn() throws Exception {
        // Only legal_complete is set, and the assertions below show that this sign-in finished the
        // wizard with tags 11 and 21 before landing.
        Activity landing = SignedIn.signIn(server, app, "legal_complete", 1);

        assertEquals(FolderActivity.class, landing.getClass());
        JSONObject user = server.store().user(SignedIn.EMAIL);
        assertEquals(1, user.getInt("wizard_complete"));
        // JSONArray.toString writes no spaces, while Arrays.toString two lines down writes "[11,
        // 21]"; the expected strings differ for that reason only.
        assertEquals("[11,21]", user.getJSONArray("tags").toString());
        assertTrue(UserSettingsRepo.get().isWizardComplete());
        assertEquals("[11, 21]", java.util.Arrays.toString(Tag.getTagIds(TagRepo.getInitialTags())));
        List<String> requests = server.store().requests;
        // indexOf finds the first occurrence of each request, so the user save has to be recorded
        // before the folder structure fetch.
        assertTrue(requests.indexOf("PUT /api/user/me") < requests.indexOf("GET /api/clientFolderStructure"));
    }

    /** At a later start the wizard is due again and its category sync fails: the stored steps still show, and finishing leads on, also after a failed save. */
    @Test
    public void aFailedCategorySyncStillShowsTheSteps() throws Exception {
        // Signs in with the wizard done, then resets wizard_complete on the server, so only the
        // next start sees the wizard as due.
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        SignedIn.setFlags(server, "wizard_complete", 0);
        // Requests recorded so far; requestsSince(mark) below then returns only those of the new
        // start.
        int mark = server.store().requests.size();
        // The next request matching "category/" gets a 500, so the category sync of this start
        // fails.
        server.failNext("category/", 500, "Server error");

        app.launch(null);
        // The cast needs the screen after the splash to be the wizard; any other screen ends the
        // test with a ClassCastException.
        FirstTimeActivity wizard = (FirstTimeActivity) SignedIn.awaitScreen(app, SplashActivity.class);
        View skip = wizard.findViewById(R.id.buttonSkipTutorial);
        // The skip button showing within 20000 ms means the steps were built even though the
        // category request failed.
        assertTrue(SignedIn.waitUntil(skip::isShown, 20000));
        // The first save fails: the wizard stays open with Finish enabled, and finishing again leads on.
        server.failNext("user/me", 500, "Server error");
        // The user/me failure is armed before completing the wizard, so the first save of the
        // chosen tags fails.
        SignedIn.completeWizard(wizard);
        View finish = wizard.findViewById(R.id.nextButton);
        assertTrue(SignedIn.waitUntil(finish::isEnabled, 20000));
        finish.performClick();

        // The second Finish click saves and leaves the wizard for the folders.
        assertEquals(FolderActivity.class, SignedIn.awaitScreen(app, FirstTimeActivity.class).getClass());
        List<String> beforeSave = server.store().requestsSince(mark);
        // Keeps only the requests of this start before the first user save.
        beforeSave = beforeSave.subList(0, beforeSave.indexOf("PUT /api/user/me"));
        assertTrue(beforeSave.stream().anyMatch(r -> r.startsWith("GET /api/category/")));
        // The category request was sent and no tag request followed it before the save.
        assertFalse(beforeSave.stream().anyMatch(r -> r.startsWith("GET /api/tag/")));
        assertEquals("[11,21]", server.store().user(SignedIn.EMAIL).getJSONArray("tags").toString());
    }

    /** A step whose filter_category_id names an earlier step lists only the children of the tags picked there. */
    @Test
    public void aDependentStepFollowsThePickInItsParentStep() throws Exception {
        // Locks the store while adding rows, so the server side never reads a half-built data set.
        synchronized (server.store()) {
            // Category 5 with tags 51 and 52 under parent tag 21 and tag 53 under parent tag 22.
            server.store().rows("category").put(new JSONObject("{\"id\": 5, \"sort_id\": 5, \"parent_id\": 0}"));
            for (String tag : new String[] {"{\"id\": 51, \"category_id\": 5, \"parent_id\": 21}",
                    "{\"id\": 52, \"category_id\": 5, \"parent_id\": 21}", "{\"id\": 53, \"category_id\": 5, \"parent_id\": 22}"}) {
                server.store().rows("tag").put(new JSONObject(tag));
            }
            server.store().data().getJSONArray("categoryI18n").put(new JSONObject("{\"i18n_id\": 5, \"locale\": \"en_GB\", \"name\": \"Area\"}"));
            JSONArray names = server.store().data().getJSONArray("tagI18n");
            names.put(new JSONObject("{\"i18n_id\": 51, \"locale\": \"en_GB\", \"name\": \"Highlands\"}"));
            names.put(new JSONObject("{\"i18n_id\": 52, \"locale\": \"en_GB\", \"name\": \"Lowlands\"}"));
            names.put(new JSONObject("{\"i18n_id\": 53, \"locale\": \"en_GB\", \"name\": \"Coast\"}"));
            // Step 3 lists tags of category 5 filtered by the picks of the step for category 2;
            // required 1 keeps Next off while nothing is picked there.
            server.store().data().getJSONArray("wizard").put(new JSONObject(
                    "{\"id\": 3, \"sort_id\": 3, \"category_id\": 5, \"filter_category_id\": 2, \"branch_id\": 2, \"multiselect\": 1, \"required\": 1}"));
        }
        // Clears the device so the login below fetches the enlarged wizard data.
        SignedIn.freshInstall();
        SignedIn.setFlags(server, "legal_complete", 1, "d_academy", 0, "hsse_complete", 1);
        Activity login = app.launch(null);
        SignedIn.requestToken(app, login, SignedIn.EMAIL);
        SignedIn.logIn(login, server.store().lastToken(SignedIn.EMAIL));
        FirstTimeActivity wizard = (FirstTimeActivity) SignedIn.awaitScreen(app, SplashActivity.class, LoginActivity.class);
        ViewPager pager = wizard.findViewById(R.id.viewPager);
        // Waits for the pager's adapter, which appears once the steps are built.
        SignedIn.waitUntil(() -> pager.getAdapter() != null, 20000);
        wizard.findViewById(R.id.buttonSkipTutorial).performClick();
        // One ListView per step, indexed as the pager pages are.
        ListView[] steps = ((WizardPagerAdapter) pager.getAdapter()).getListViews();
        View next = wizard.findViewById(R.id.nextButton);

        pick(steps[0], "Automotive");
        next.performClick();
        pick(steps[1], "North");
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // With North picked in step 2, step 3 lists only Highlands and Lowlands, the two tags
        // whose parent_id is 21.
        assertEquals(List.of("Highlands", "Lowlands"), rows(steps[2]));
        pick(steps[2], "Lowlands");

        // The close button returns to step 2, where South is picked instead.
        wizard.findViewById(R.id.closeButtonFirstTime).performClick();
        pick(steps[1], "South");
        // Now step 3 lists only Coast, the one child of tag 22, and the earlier Lowlands pick no
        // longer counts.
        assertEquals(List.of("Coast"), rows(steps[2]));
        next.performClick();
        // Step 3 is required and has no pick, so Next is disabled until Coast is picked.
        assertFalse(next.isEnabled());
        pick(steps[2], "Coast");
        assertTrue(next.isEnabled());
        next.performClick();

        assertEquals(FolderActivity.class, SignedIn.awaitScreen(app, FirstTimeActivity.class).getClass());
        // The saved tags are 11, 22 and 53: Lowlands is dropped with North.
        assertEquals("[11,22,53]", server.store().user(SignedIn.EMAIL).getJSONArray("tags").toString());
    }
}
