/*
 * Drives the Customer Analysis Tool from the folder screen against the test backend. The flow
 * signs in, opens the tool, picks a sector and a challenge, fetches the result documents, ticks
 * them all and hands the selection back to the folder screen. The first test then waits on the
 * server store until the folder row holds every chosen version id and tag 11, and checks that the
 * folder grid shows the titles. pick and pickTheFirstSector click list rows and then idle through
 * SignedIn, so each step settles before the next view lookup. ids, linked and linkedCatTags read
 * the folder row under the store's lock.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

/** The Customer Analysis Tool from the folder screen, its results added to the current folder. */
public class CatJobTest extends BackendTest {

    @Test
    public void chosenResultsAreAddedToTheCurrentFolder() throws Exception {
        FolderActivity folderScreen = (FolderActivity) SignedIn.signIn(server, app);
        // Kept before the tool runs, so the later store checks look at the folder that was current
        // when the tool opened.
        int folderId = folderScreen.getCurrentFolder().getId();
        folderScreen.findViewById(R.id.custAnalystToolButton).performClick();
        CatActivity cat = (CatActivity) app.settle();

        View pager = pickTheFirstSector(cat);
        ListView challenges = (ListView) pager.findViewWithTag("cat0ListView");
        // The first sector narrows the challenge list to a single entry.
        assertEquals(1, challenges.getAdapter().getCount());
        pick(challenges, 0); // Reduce maintenance costs
        // After a challenge is picked, the next button shows the results label, and adding to the
        // folder stays disabled until results exist.
        assertEquals(cat.getString(R.string.results_upper), ((TextView) cat.findViewById(R.id.catNextButton)).getText().toString());
        View selectAll = cat.findViewById(R.id.libSelectAllButton);
        View add = cat.findViewById(R.id.libAddToFolder);
        assertFalse(add.isEnabled());

        cat.findViewById(R.id.catNextButton).performClick();
        ExpandableListView results = cat.findViewById(R.id.resultsListView);
        // Results arrive asynchronously; up to 20000 ms is allowed for at least one group to
        // appear.
        assertTrue(SignedIn.waitUntil(() -> results.getExpandableListAdapter().getGroupCount() > 0, 20000));
        cat.findViewById(R.id.catNextButton).performClick(); // results asked for again
        // A condition that never holds turns waitUntil into a plain 500 ms pause, which lets the
        // repeated request settle before the buttons are checked.
        SignedIn.waitUntil(() -> false, 500);
        assertTrue(selectAll.isEnabled() && add.isEnabled());
        List<String> titles = new java.util.ArrayList<>();
        // Each group is expanded before its children are read, because a child only has a flat
        // list position inside an expanded group. Each child is then clicked by that position and
        // its title recorded.
        for (int g = 0; g < results.getExpandableListAdapter().getGroupCount(); g++) {
            results.expandGroup(g);
            for (int c = 0; c < results.getExpandableListAdapter().getChildrenCount(g); c++) {
                int flat = results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                results.performItemClick(null, flat, c);
                titles.add(((AbstractDocument) results.getExpandableListAdapter().getChild(g, c)).getTitle());
            }
        }
        // Every child was clicked, so select-all offers to deselect. The two clicks toggle
        // everything off and back on, which leaves all results chosen for the add.
        assertEquals(cat.getString(R.string.deselect_all_upper), ((TextView) selectAll).getText().toString());
        selectAll.performClick();
        assertEquals(cat.getString(R.string.select_all_upper), ((TextView) selectAll).getText().toString());
        selectAll.performClick();
        add.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cat).getResultCode());
        // The result intent carries the chosen ids under SelectedDocumentIds, one per clicked
        // title.
        List<Integer> ids = shadowOf(cat).getResultIntent().getIntegerArrayListExtra("SelectedDocumentIds");
        assertTrue(titles.contains("Product brochure") && titles.contains("Engine demo"));
        assertEquals(titles.size(), ids.size());

        // Hands the tool's result to the folder screen as an activity result. Up to 30000 ms is
        // then allowed for the store's folder row to list each id as a version.
        shadowOf(folderScreen).receiveResult(cat.getIntent(), Activity.RESULT_OK, shadowOf(cat).getResultIntent());
        assertTrue(SignedIn.waitUntil(() -> linked(folderId).containsAll(ids), 30000));
        // The stored tag list serves as the failure message, so a missing 11 shows what was stored
        // instead.
        assertTrue(linkedCatTags(folderId).toString(), linkedCatTags(folderId).contains(11));
        app.settle();
        List<String> inFolder = new java.util.ArrayList<>();
        texts(folderScreen.findViewById(R.id.gridViewCenter), inFolder);
        assertTrue(inFolder.toString(), inFolder.containsAll(titles));
    }

    /** A challenge step sent without a filter category takes its challenges from the step before it. */
    @Test
    public void aChallengeStepWithoutAFilterCategoryFollowsThePreviousStep() throws Exception {
        synchronized (server.store()) {
            // Removes filter_category_id from the second wizard step under the store lock, before
            // sign-in, so the app receives that step without it.
            server.store().data().getJSONArray("wizardCat").getJSONObject(1).remove("filter_category_id");
        }
        FolderActivity folderScreen = (FolderActivity) SignedIn.signIn(server, app);
        folderScreen.findViewById(R.id.custAnalystToolButton).performClick();
        CatActivity cat = (CatActivity) app.settle();

        View pager = pickTheFirstSector(cat);
        // The same single challenge appears as in the first test, so the step still narrows by the
        // sector picked before it.
        assertEquals(1, ((ListView) pager.findViewWithTag("cat0ListView")).getAdapter().getCount());
    }

    /** Picks the first sector (Automotive) on the tool's first step and goes on; returns the step pager. */
    private static View pickTheFirstSector(CatActivity cat) {
        // Lists are found by tag: cat1ListView holds the first step's options and cat0ListView
        // holds the challenges.
        View pager = cat.findViewById(R.id.viewPager2);
        pick((ListView) pager.findViewWithTag("cat1ListView"), 0);
        cat.findViewById(R.id.catNextButton).performClick();
        SignedIn.idle();
        return pager;
    }

    private static void pick(ListView list, int position) {
        // Gets the row view from the adapter rather than from a laid-out child, so any position
        // can be clicked; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        SignedIn.idle();
    }

    /**
     * Depth-first walk that adds the text of every TextView under view, in child order; other leaf
     * views add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<Integer> linked(int folderId) {
        return ids(folderId, "versions", "version_id");
    }

    private List<Integer> linkedCatTags(int folderId) {
        return ids(folderId, "cat_tags", null);
    }

    /** The ids the server holds for the folder under key (objects' idKey, or plain ints). */
    private List<Integer> ids(int folderId, String key, String idKey) {
        List<Integer> out = new java.util.ArrayList<>();
        synchronized (server.store()) {
            try {
                JSONArray array = server.store().row("clientfolder", folderId).optJSONArray(key);
                // A folder without the key yields an empty list, because optJSONArray returns null
                // and the loop guard stops at once.
                for (int i = 0; array != null && i < array.length(); i++) {
                    out.add(idKey == null ? array.getInt(i) : array.getJSONObject(i).getInt(idKey));
                }
            } catch (org.json.JSONException e) {
                // Rethrown unchecked so the callers used inside waitUntil lambdas need no checked
                // handling.
                throw new IllegalStateException(e);
            }
        }
        return out;
    }
}
