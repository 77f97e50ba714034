/*
 * Drives the library panel of the folder screen under Robolectric against the fake backend.
 * Documents are added on the server before sign-in, and the tests then read what the panel draws.
 * The static helpers at the top read the list by building every group and child view from its
 * adapter, wait for expected texts, find laid-out rows by title and open drop-down entries;
 * MaterialsJobTest reuses them. The tests cover section order, view more, the red and grey
 * drop-down modes, search, tag filters with the default OU, and adding a document to the personal
 * folder and removing it.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.views.ExpandingPanel;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library panel of the folder screen, for the signed-in seed user. */
public class LibraryJobTest extends BackendTest {

    /** Adds a published file document (one version, id = base id) with every server tag but the given one. */
    private void addDocument(int id, String title, long published, int withoutTag) throws Exception {
        // Passing 0 as withoutTag keeps every tag the server holds, unless a tag row has id 0.
        JSONArray tagIds = new JSONArray();
        for (int i = 0; i < server.store().rows("tag").length(); i++) {
            int tag = server.store().rows("tag").getJSONObject(i).getInt("id");
            if (tag != withoutTag) tagIds.put(tag);
        }
        // The single version uses the document's id as its own id and as base_file_id. Its dates
        // drive the newest-first order checked below.
        JSONObject version = new JSONObject().put("id", id).put("type", "fileDocument").put("base_file_id", id).put("number", 1)
                .put("title", title).put("tags", tagIds).put("date_created", published).put("date_published", published)
                .put("extension", "pdf").put("url", "{files}docs/" + id + ".pdf").put("filesize", 700).put("images", 1)
                .put("file_category_id", 1).put("thumb_small", "{files}thumbs/" + id + "_small.png")
                .put("thumb_medium", "{files}thumbs/" + id + "_medium.png").put("thumb_large", "{files}thumbs/" + id + "_large.png");
        // Documents are added before openLibrary signs in, so the sync run at sign-in includes
        // them.
        server.store().rows("document").put(new JSONObject().put("id", id).put("type", "fileDocument").put("versions", new JSONArray().put(version)));
    }

    private FolderActivity openLibrary(Object... flags) {
        // The flags go to sign-in unchanged. settle lets the panel open and load before the test
        // reads it.
        FolderActivity folder = (FolderActivity) SignedIn.signIn(server, app, flags);
        folder.findViewById(R.id.openLibraryButton).performClick();
        app.settle();
        return folder;
    }

    /** The texts of the library list's rows, top to bottom, as the list draws them when scrolled. */
    static List<String> rows(LibraryPanel library) {
        // Idling first lets pending adapter updates land before the views are built.
        SignedIn.idle();
        List<String> texts = new ArrayList<>();
        ExpandableListView list = library.findViewById(R.id.right_expandablelist);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each view is built fresh with no view to reuse, so rows off screen are read too, in
            // group-then-child order.
            collect(adapter.getGroupView(g, true, null, list), texts);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                collect(adapter.getChildView(g, c, false, null, list), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree, so hidden parts of a row add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts and the child row's date are skipped, which keeps timestamps out of the
        // expected lists.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getId() != R.id.date_child_right_panel) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Waits until the library list shows exactly these texts. */
    static void assertShows(LibraryPanel library, String... texts) {
        // If the wait times out, the assert repeats the comparison so that the failure shows both
        // the expected and the actual list.
        if (!SignedIn.waitUntil(() -> rows(library).equals(Arrays.asList(texts)), 20000)) {
            assertEquals(Arrays.asList(texts), rows(library));
        }
    }

    /** Waits until the library list starts with these texts. */
    static void assertStartsWith(LibraryPanel library, String... texts) {
        List<String> expected = Arrays.asList(texts);
        // A list shorter than the expected prefix counts as not ready yet, rather than making
        // subList throw.
        if (!SignedIn.waitUntil(() -> rows(library).size() >= texts.length && rows(library).subList(0, texts.length).equals(expected), 20000)) {
            assertEquals(expected, rows(library));
        }
    }

    static LibraryRowHolder row(LibraryPanel library, String title) {
        ExpandableListView list = library.findViewById(R.id.right_expandablelist);
        // Only rows currently laid out are searched, through the holder in each row's tag. The
        // error message lists the full adapter content for comparison.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof LibraryRowHolder && ((LibraryRowHolder) tag).titleView.getText().toString().equals(title)) {
                return (LibraryRowHolder) tag;
            }
        }
        throw new AssertionError(title + " not in " + rows(library));
    }

    /** Opens a drop-down and picks the entry whose view (or title child) has this id. */
    static void pick(LibraryPanel library, int dropDownId, int entryId) {
        ExpandingPanel dropDown = library.findViewById(dropDownId);
        // Clicking the entry shown while the drop-down is collapsed opens it first.
        dropDown.getChildAt(dropDown.getExpandedIndex()).performClick();
        // When the entry is a title nested in a row rather than a direct child of the drop-down,
        // its parent receives the click.
        View entry = library.findViewById(entryId);
        (entry.getParent() == dropDown ? entry : (View) entry.getParent()).performClick();
    }

    @Test
    public void browseSectionsTypesAndViewMore() throws Exception {
        // The publish dates order these three, newest first, as Price list, Fleet leaflet, Oil
        // guide.
        addDocument(111, "Fleet leaflet", 1700300000, 0);
        addDocument(112, "Oil guide", 1700200000, 0);
        addDocument(113, "Price list", 1700400000, 0);
        // A document in a category whose name has not been synced yet is left out; the rest show.
        addDocument(114, "Unsorted note", 1700500000, 0);
        server.store().row("document", 114).getJSONArray("versions").getJSONObject(0).put("file_category_id", 9);
        LibraryPanel library = openLibrary().getLibraryPanel();

        // Brochures first (menu order), newest first, three rows and "view more".
        assertStartsWith(library, "Brochures", "Price list", "Fleet leaflet", "Oil guide", "VIEW MORE", "Demo tools", "Engine demo",
                "Discovery sheets", "Customer discovery sheet", "Value calculators");
        // The view more row is found by its holder type among the laid-out rows, and the loop
        // stops at the first match.
        for (int i = 0; i < ((ViewGroup) library.findViewById(R.id.right_expandablelist)).getChildCount(); i++) {
            View child = ((ViewGroup) library.findViewById(R.id.right_expandablelist)).getChildAt(i);
            if (child.getTag() instanceof LibraryViewMoreHolder) {
                child.performClick();
                break;
            }
        }
        // Expanding the section shows the seed's Product brochure as its fourth row, and VIEW LESS
        // replaces the link.
        assertStartsWith(library, "Brochures", "Price list", "Fleet leaflet", "Oil guide", "Product brochure", "VIEW LESS", "Demo tools");

        // The grey drop-down narrows the list to a single type section.
        pick(library, R.id.drop_down_list_grey, R.id.dropdown_grey_discoverysheets);
        assertShows(library, "Discovery sheets", "Customer discovery sheet");

        // The seed user has no favourites, so the list is empty.
        pick(library, R.id.drop_down_list_red, R.id.title_dropdown_favourites);
        assertShows(library);

        // Version 1 of the brochure is in a folder while version 2 is out.
        pick(library, R.id.drop_down_list_red, R.id.title_dropdown_updates);
        assertShows(library, "Brochures", "Product brochure");

        // Search ignores case here: GUIDE finds Oil guide, which is listed under its section
        // header.
        pick(library, R.id.drop_down_list_red, R.id.title_dropdown_search);
        ((TextView) library.findViewById(R.id.searchFieldLibrary)).setText("GUIDE");
        assertShows(library, "Brochures", "Oil guide");
        // Pasted newlines are dropped from the search text.
        ((TextView) library.findViewById(R.id.searchFieldLibrary)).setText("GUIDE\n\n");
        assertShows(library, "Brochures", "Oil guide");
    }

    @Test
    public void filterByTagsInTheFilterPanel() throws Exception {
        // Industry leaflet lacks tag 11, so it stays hidden while the filter holds only
        // Automotive.
        addDocument(121, "Industry leaflet", 1700300000, 11);
        FolderActivity folder = openLibrary("default_ou", 21);
        LibraryPanel library = folder.getLibraryPanel();
        // The wizard gave the user Automotive (11), which the filter starts with.
        assertStartsWith(library, "Brochures", "Product brochure", "Demo tools");

        folder.findViewById(R.id.filterResultsButton).performClick();
        ExpandableListView tags = folder.findViewById(R.id.far_right_expandablelist);
        // Both groups are expanded so that their tag rows exist to be clicked.
        tags.expandGroup(0);
        tags.expandGroup(1);
        SignedIn.idle();
        TagRows sector = new TagRows(tags, 0);
        assertEquals(Arrays.asList("Automotive", "Industry"), sector.names());
        // Adding Industry to the selection shows the leaflet, so a document needs only one of the
        // picked sector tags. Clicking Industry again deselects it.
        sector.click("Industry");
        assertStartsWith(library, "Brochures", "Industry leaflet", "Product brochure", "Demo tools");
        sector.click("Industry");
        assertStartsWith(library, "Brochures", "Product brochure", "Demo tools");
        // The clear button stays enabled while any tag is selected, even when that is only the
        // starting Automotive.
        assertTrue(folder.findViewById(R.id.clearFilterButton).isEnabled());

        // Clearing drops Automotive as well, so the unfiltered list shows the leaflet and the
        // button is disabled.
        folder.findViewById(R.id.clearFilterButton).performClick();
        assertStartsWith(library, "Brochures", "Industry leaflet", "Product brochure", "Demo tools");
        assertFalse(folder.findViewById(R.id.clearFilterButton).isEnabled());

        // Deselecting the default OU (North) asks first.
        TagRows region = new TagRows(tags, 1);
        // North was cleared above, so the first click selects it again and the second asks for
        // confirmation before deselecting it.
        region.click("North");
        assertTrue(folder.findViewById(R.id.clearFilterButton).isEnabled());
        region.click("North");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(folder.getString(R.string.disable_ou), SignedIn.dialogText());
        // Confirming deselects North and leaves no filter, which disables the clear button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        assertFalse(folder.findViewById(R.id.clearFilterButton).isEnabled());
    }

    /** The tag rows of one category group of the filter list. */
    private static final class TagRows {
        final ExpandableListView list;
        final int group;

        TagRows(ExpandableListView list, int group) {
            this.list = list;
            this.group = group;
        }

        /**
         * The adapter's children are Tag rows. String.valueOf turns a null name into text instead
         * of failing.
         */
        List<String> names() {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
                names.add(String.valueOf(((com.cynovia.commercial.sales.cvp.db.models.Tag) list.getExpandableListAdapter().getChild(group, i)).getName()));
            }
            return names;
        }

        void click(String name) {
            int child = names().indexOf(name);
            // The child's packed position is converted to its flat list position, which
            // performItemClick needs in order to reach the list's child click handling.
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
            list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, 0);
            SignedIn.idle();
        }
    }

    @Test
    public void addALibraryDocumentToTheFolderAndRemoveIt() throws Exception {
        FolderActivity folder = openLibrary();
        LibraryPanel library = folder.getLibraryPanel();
        assertStartsWith(library, "Brochures", "Product brochure");

        // Tapping the row adds the document to the personal folder; the server's folder 501 must
        // then list version 1001.
        row(library, "Product brochure").itemContainer.performClick();
        // The check icon switches to its added drawable, and the folder's empty-state text is
        // hidden.
        assertTrue(SignedIn.waitUntil(() -> checked(row(library, "Product brochure"))
                && !folder.findViewById(R.id.emptyFolderTextView).isShown(), 20000));
        assertTrue(SignedIn.waitUntil(() -> SignedIn.folderVersions(server, 501).contains(1001), 20000));

        // Tapped again while that folder sync may still run: the removal still reaches the server.
        row(library, "Product brochure").itemContainer.performClick();
        // The server, the icon and the empty text are awaited together, because the removal
        // completes asynchronously.
        assertTrue(SignedIn.waitUntil(() -> !SignedIn.folderVersions(server, 501).contains(1001) && !checked(row(library, "Product brochure"))
                && folder.findViewById(R.id.emptyFolderTextView).isShown(), 20000));
    }

    private static boolean checked(LibraryRowHolder row) {
        // Compares the resource the icon's drawable was created from, as recorded by Robolectric's
        // shadow, since drawables have no simple equality.
        return org.robolectric.Shadows.shadowOf(row.checkIcon.getDrawable()).getCreatedFromResId() == R.drawable.library_add_box_added;
    }
}
