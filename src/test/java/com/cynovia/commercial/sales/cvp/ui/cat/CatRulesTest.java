/*
 * Robolectric tests of the selection rules behind the Customer Analysis Tool, run on the local
 * database. They cover which tags a dependent category offers, which challenges match chosen tags,
 * and which document versions count as results. The @Before method clears every table, builds two
 * categories and four tags each with an en_GB translation, then reloads TagI18nCache. Each test
 * adds its own rows through challenge or version and compares the sorted id strings built by ids.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import static org.junit.Assert.assertEquals;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.ChallengeRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.lang.TagI18n;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The matching rules the Customer Analysis Tool rests on: step options, challenges, result documents. */
@RunWith(RobolectricTestRunner.class)
public class CatRulesTest {

    @Before
    public void tags() throws Exception {
        // Clearing first gives every test the same fixture, whatever order the tests run in.
        DatabaseManager.clearAllTables();
        for (int c : new int[]{1, 2}) {
            Category category = new Category(c);
            DatabaseManager.getDao2(Category.class).create(category);
        }
        // 11, 12 in category 1; 21 (child of 11) and 22 (child of 12) in category 2.
        for (int[] t : new int[][]{{11, 1, 0}, {12, 1, 0}, {21, 2, 11}, {22, 2, 12}}) {
            Tag tag = new Tag(t[0], "t" + t[0]);
            tag.setCategory(new Category(t[1]));
            if (t[2] != 0) {
                tag.setParentTag(new Tag(t[2]));
            }
            DatabaseManager.getDao2(Tag.class).create(tag);
            DatabaseManager.getDao2(TagI18n.class).create(new TagI18n(t[0], "en_GB", "t" + t[0]));
        }
        // Reloaded after the inserts so the cache holds the four new translations.
        TagI18nCache.reload();
    }

    @Test
    public void aDependentStepOffersOnlyTheChildrenOfTheParentSelection() {
        Category regions = CategoryRepo.getById(2);
        // Under parent 11 only 21 is offered; with parents 11 and 12 both 21 and 22 are offered;
        // with no parent given, every tag of the category is offered.
        assertEquals("[21]", ids(regions.filterTags(new Tag(11))));
        assertEquals("[21, 22]", ids(regions.filterTags(new Tag(11), new Tag(12))));
        assertEquals("[21, 22]", ids(regions.filterTags()));
    }

    @Test
    public void challengesAreThoseWithASegmentOnASelectedTag() throws Exception {
        challenge(31, 11, 21);
        challenge(32, 12);
        challenge(33, 22);
        // One segment on any chosen tag is enough: 31 matches on 11 and 32 on 12, while 33 sits
        // only on 22. Choosing no tags selects nothing, unlike filterTags with no parent.
        assertEquals("[31]", ids(ChallengeRepo.getByTags(new Tag(11))));
        assertEquals("[31, 32]", ids(ChallengeRepo.getByTags(new Tag(11), new Tag(12))));
        assertEquals("[]", ids(ChallengeRepo.getByTags()));
        // GC: a segment on each side is needed.
        assertEquals("[31]", ids(ChallengeRepo.getByTagsIntersection(new Tag[]{new Tag(11)}, new Tag[]{new Tag(21), new Tag(22)})));
        // 32 has a segment on 12 but none on 21, so the intersection is empty.
        assertEquals("[]", ids(ChallengeRepo.getByTagsIntersection(new Tag[]{new Tag(12)}, new Tag[]{new Tag(21)})));
    }

    @Test
    public void resultsHaveATagOfEveryGroupAndAreLivePublishedVersions() throws Exception {
        version(1, 1, 1, true, false, 11, 21);
        version(2, 2, 1, true, false, 12, 21);
        version(3, 3, 1, true, false, 11);        // no tag of the second group
        version(4, 4, 1, true, false, 22);
        version(5, 5, 1, false, false, 11, 21);   // not the live version
        version(6, 6, 1, true, true, 11, 21);     // pre-published
        version(7, 7, 1, false, false, 11, 21);   // older version of base 7
        version(8, 7, 2, true, false, 11, 21);
        List<Tag[]> groups = Arrays.asList(new Tag[]{new Tag(11), new Tag(12)}, new Tag[]{new Tag(21)});
        // Groups are combined with AND and tags within a group with OR. Versions 1 (11, 21) and 2
        // (12, 21) pass; 3 lacks a group-two tag and 4 lacks a group-one tag. 5 and 7 are not live
        // and 6 is pre-published, leaving 8, the live number-2 version of base 7.
        assertEquals("[1, 2, 8]", ids(PublicDocumentVersionDao.getByTagGroups(groups)));
    }

    private static void challenge(int id, int... tagIds) throws Exception {
        Challenge challenge = new Challenge(id);
        DatabaseManager.getDao2(Challenge.class).create(challenge);
        for (int tagId : tagIds) {
            DatabaseManager.getDao2(ChallengeSegment.class).create(new ChallengeSegment(challenge, tagId));
        }
    }

    private static void version(int id, int base, int number, boolean live, boolean prePublished, int... tagIds) throws Exception {
        // The document is built from the base id alone, so several versions can share one base, as
        // 7 and 8 do.
        PublicDocumentVersion v = new PublicDocumentVersion(new PublicDocument(base), id, number);
        v.setIsLiveVersion(live);
        v.setPrePublished(prePublished);
        DatabaseManager.getDao2(PublicDocumentVersion.class).create(v);
        for (int tagId : tagIds) {
            DatabaseManager.getDao2(PublicDocumentTag.class).create(new PublicDocumentTag(v, tagId));
        }
    }

    /**
     * A TreeSet sorts the ids and drops duplicates, so 32 and 31 print as [31, 32] whatever the
     * query returns. Anything that is neither a Tag nor a Challenge is cast to AbstractDocument.
     */
    private static String ids(Object[] items) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Object o : items) {
            ids.add(o instanceof Tag ? ((Tag) o).getId() : o instanceof Challenge ? ((Challenge) o).getId() : ((AbstractDocument) o).getId());
        }
        return ids.toString();
    }
}
