/*
 * Checks the HSSE storage and carousel rules against the fake backend that BackendTest provides.
 * The first three tests store HSSE sets taken from the server's seeded data. They do so either
 * directly, through the parser and a bulk batch, or through sign-in and a SyncProcess run. They
 * then read the sets back through HsseRepository and HsseActivity.isHsseAvailable. The last two
 * tests drive the index state of the two carousels and touch no database.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.hsse.HsseParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.ui.hsse.carrousel.CarrouselState;
import com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules.PositionState;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the HSSE jobs rest on: which stored set is valid, what a sync stores, how the carousels turn. */
public class HsseRulesTest extends BackendTest {

    /** The seed's HSSE set keeping only the rules with these ids. */
    private JSONObject seedSet(int... ruleIds) throws Exception {
        // The set is copied through its JSON text, so filtering its rules leaves the server's seed
        // unchanged. Kept rules follow the seed's order, not the order of ruleIds, and an id
        // missing from the seed is dropped.
        JSONObject set = new JSONObject(server.store().data().getJSONArray("hsse").getJSONObject(0).toString());
        JSONArray rules = set.getJSONArray("rules"), kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            for (int id : ruleIds) {
                if (rules.getJSONObject(i).getInt("id") == id) {
                    kept.put(rules.getJSONObject(i));
                }
            }
        }
        // put replaces the copy's whole rules array, so seedSet(1, 2, 3) returns the set holding
        // only those three rules.
        return set.put("rules", kept);
    }

    private static boolean availableWith(JSONObject set) throws Exception {
        // Clearing first makes the result depend on this set alone, because every call in a test
        // writes to the same tables.
        DatabaseManager.clearHsseTables();
        BulkBatch batch = new BulkBatch();
        // The parsed set is written through the batch, and the availability check reads the tables
        // only after execute has run.
        HsseParser.parse(set).syncCreate(batch);
        batch.execute();
        return HsseActivity.isHsseAvailable();
    }

    @Test
    public void aSetIsValidWithThreeLifeSavingRulesAndOneOtherRule() throws Exception {
        // Ids 1 to 3 are life-saving rules and 4 and 5 are other rules, as the next test shows. So
        // 1, 2, 3, 4 is three plus one and valid; 1, 2, 4, 5 has only two life-saving rules; and
        // 1, 2, 3 has no other rule.
        assertTrue(availableWith(seedSet(1, 2, 3, 4)));
        assertFalse(availableWith(seedSet(1, 2, 4, 5)));
        assertFalse(availableWith(seedSet(1, 2, 3)));
        // Empty tables count as having no valid set.
        DatabaseManager.clearHsseTables();
        assertFalse(HsseActivity.isHsseAvailable());
    }

    @Test
    public void theSyncChainStoresEverySetOfTheResponseOnce() throws Exception {
        // Adds a second set built from the seed's first one: it gets id 3 and holds only a copy of
        // the fifth rule, renamed to id 6.
        JSONObject extra = new JSONObject(server.store().data().getJSONArray("hsse").getJSONObject(0).toString()).put("id", 3);
        JSONObject rule = extra.getJSONArray("rules").getJSONObject(4).put("id", 6);
        extra.put("rules", new JSONArray().put(rule));
        server.store().data().getJSONArray("hsse").put(extra);

        // The tables read below hold whatever the sync run by this sign-in stored.
        SignedIn.signIn(server, app, "d_academy", 1, "hsse_complete", 0);

        List<Integer> life = new ArrayList<>(), other = new ArrayList<>();
        for (Hsse set : HsseRepository.getAllWithRules()) {
            for (HsseRule r : set.getHsseRules()) {
                life.add(r.getBackendId());
            }
            for (HsseOtherRule r : set.getHsseOtherRules()) {
                other.add(r.getBackendId());
            }
        }
        // Sorting removes any dependence on the order in which sets and rules come back. Comparing
        // with exact lists proves each id was stored once; for example, a second copy of rule 6
        // would give 4, 5, 6, 6.
        life.sort(null);
        other.sort(null);
        assertEquals(List.of(1, 2, 3), life);
        assertEquals(List.of(4, 5, 6), other);
    }

    @Test
    public void aChangedSetInTheNextSyncUpdatesItsRuleAndKeepsTheOthers() throws Exception {
        Activity screen = SignedIn.signIn(server, app, "d_academy", 1, "cvp", 0);
        // The set and its fourth rule get a later date_updated and a new title on the server data,
        // after sign-in has already stored the old versions.
        JSONObject set = server.store().data().getJSONArray("hsse").getJSONObject(0).put("date_updated", 1800000000);
        JSONObject rule = set.getJSONArray("rules").getJSONObject(3).put("date_updated", 1800000000);
        rule.getJSONObject("content").put("title", "Drive safely");

        // A one-element array lets the anonymous subclass set the flag from its callback, since a
        // captured local must be effectively final.
        boolean[] done = new boolean[1];
        // The test only constructs the process and then waits for onSyncReady. Any sync error
        // turns into an assertion failure carrying its message.
        new SyncProcess(screen) {
            @Override
            public void onSyncReady() {
                done[0] = true;
            }

            @Override
            public void onSyncError(String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        };
        assertTrue(SignedIn.waitUntil(() -> done[0], 30000));

        // The changed rule is updated in place: the counts stay at 3 and 2, and its new title sits
        // beside the untouched rule's title.
        Hsse stored = HsseRepository.getAllWithRules()[0];
        assertEquals(3, stored.getHsseRules().size());
        assertEquals(2, stored.getHsseOtherRules().size());
        List<String> titles = new ArrayList<>();
        for (HsseOtherRule other : stored.getHsseOtherRules()) {
            titles.add(other.getContentTitle());
        }
        titles.sort(null);
        assertEquals(List.of("Drive safely", "Safe lifting"), titles);
        assertTrue(HsseActivity.isHsseAvailable());
        // Files stored by the first sync are still on the device after the update.
        assertTrue(StorageFiles.hasHsseFile("1.png") && StorageFiles.hasHsseFile("video_4.mp4"));
    }

    @Test
    public void theLifeSavingCarouselWrapsAndRotatesItsFourViews() {
        ImageView[] v = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            v[i] = new ImageView(RuntimeEnvironment.getApplication());
        }
        // Three items spread over four views, so indexes repeat: at the start, item 0 is in the
        // centre and item 1 is both left-out and right-in.
        CarrouselState state = new CarrouselState(3, v[0], v[1], v[2], v[3]);
        assertEquals(List.of(1, 2, 0, 1), indexes(state));

        // moveBackward raises the centre index by one, modulo 3, and passes the centre role to
        // another view.
        state.moveBackward();
        assertEquals(List.of(2, 0, 1, 2), indexes(state));
        assertSame(v[3], state.getCenterView());
        assertSame(v[0], state.getRightInView());
        // After three moves the indexes are back where they began but the views are not, because
        // four views rotate while three items wrap. The centre is now v[1].
        state.moveBackward();
        state.moveBackward();
        assertEquals(List.of(1, 2, 0, 1), indexes(state));
        assertSame(v[1], state.getCenterView());

        // moveForward lowers the centre index, so 0 becomes 2 and then 1.
        state.moveForward();
        state.moveForward();
        assertEquals(List.of(2, 0, 1, 2), indexes(state));
        // 0 here is the index that the next moveForward puts in the centre.
        assertEquals(0, state.getNextIndex());
        state.moveForward();
        state.moveForward();
        assertEquals(List.of(0, 1, 2, 0), indexes(state));
        // Four forward moves make one full turn of the four views, bringing v[1] back to the
        // centre, while the centre index goes from 1 to 2.
        assertSame(v[1], state.getCenterView());
    }

    /**
     * Lists the indexes by position from left to right, which is the order the asserts above
     * expect.
     */
    private static List<Integer> indexes(CarrouselState s) {
        return List.of(s.getLeftOutIndex(), s.getLeftInIndex(), s.getCenterIndex(), s.getRightInIndex());
    }

    @Test
    public void theOtherRulesCarouselMovesToTheNeighbourOnEitherSide() {
        // With two items, both neighbours are the other item, so the left and right indexes are
        // equal after each shift.
        PositionState two = new PositionState(2);
        two.shiftRight();
        assertEquals(List.of(0, 1, 0), List.of(two.getLeftIndex(), two.getCenterIndex(), two.getRightIndex()));
        two.shiftLeft();
        assertEquals(List.of(1, 0, 1), List.of(two.getLeftIndex(), two.getCenterIndex(), two.getRightIndex()));

        // A single item is its own neighbour on both sides.
        PositionState one = new PositionState(1);
        assertEquals(List.of(0, 0, 0), List.of(one.getLeftIndex(), one.getCenterIndex(), one.getRightIndex()));

        PositionState three = new PositionState(3);
        // Each shiftLeft lowers the centre index by one, modulo 3: it is 2 after one shift and 0
        // after three.
        three.shiftLeft();
        assertEquals(List.of(1, 2, 0), List.of(three.getLeftIndex(), three.getCenterIndex(), three.getRightIndex()));
        three.shiftLeft();
        three.shiftLeft();
        assertEquals(List.of(2, 0, 1), List.of(three.getLeftIndex(), three.getCenterIndex(), three.getRightIndex()));
    }
}
