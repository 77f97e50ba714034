/*
 * Robolectric tests that drive the app against the test backend from BackendTest (`server` and
 * `app`) and check the discovery sheet of document version 2001 from start to end. The first test
 * checks that sign-in alone fetches the sheet's definition and image files. The second fills in
 * the form, saves it, syncs it to folder 502 on the server and reopens it to see the answers
 * again. The third checks that a sheet opened from the library, or from a folder that no longer
 * holds it, cannot be edited. Both openFromFolder and openFromLibrary end in openFromPreview,
 * which taps the preview's open button and returns the sheet activity. field finds a form element
 * by counting only the children that carry a label. sorted puts JSON keys into one order, so that
 * the local and server strings can be compared.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import static com.cynovia.commercial.sales.cvp.SignedIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs S1 and S2: the discovery sheet downloaded with the folder, filled in and saved from the customer folder. */
public class DiscoverySheetJobTest extends BackendTest {

    @Test
    public void definitionIsDownloadedWithTheFolderDocument() {
        SignedIn.signIn(server, app);

        // The store's request log holds entries of the form "METHOD path". Seeing this entry
        // proves that sign-in alone fetched the module definition.
        assertTrue(server.store().requests.contains("GET /api/version/2001/modules"));
        PublicDocumentVersion version = PublicDocumentVersionDao.getById(2001);
        assertTrue(version.isDownloaded());
        DiscoverySheet sheet = version.dbGetDiscoverySheet();
        List<Integer> types = new ArrayList<>();
        for (DiscoverySheetModule module : sheet.getModules()) {
            for (DiscoverySheetElement element : module.getElements()) {
                types.add(element.getType());
                if (element.getType() == DiscoverySheetElement.ElementType_ImageMap) {
                    // Decoding the stored image-map file and checking its width of 16 proves that
                    // the file holds a real bitmap, not just that a path exists.
                    assertEquals(16, BitmapFactory.decodeFile(StorageFiles.getDiscoverySheetImageMapFile(element).getPath()).getWidth());
                }
            }
        }
        // Types are collected module by module, element by element, so this also fixes the order
        // in which the definition lists them.
        assertEquals(List.of(1, 2, 3, 4, 8, 7), types);
    }

    @Test
    public void answersFilledInTheCustomerFolderAreSavedSentAndShownAgain() throws Exception {
        Activity folder = SignedIn.signIn(server, app);
        Activity sheet = openFromFolder(folder);
        // subList(2, 26) skips the first two visible texts, which are outside the form, and takes
        // the 24 texts from the sheet title to the two buttons. Each "0" is a grid cell's starting
        // value.
        assertEquals(List.of("Customer discovery sheet", "CUSTOMER", "Fleet size", "42", "vehicles", "Notes", "Current supplier", "None", "Competitor",
                "Interests", "Price", "Service", "Sites", "Region", "North", "South", "FLEET", "Fleet mix", "Vans", "0", "Trucks", "0", "CANCEL", "SAVE"),
                AppRunner.visibleTexts(sheet).subList(2, 26));
        // Element 5 counts only labelled children, so section titles such as "FLEET" do not shift
        // the index.
        assertEquals(16, ((BitmapDrawable) ((ImageView) field(sheet, 5, R.id.imageView)).getDrawable()).getBitmap().getWidth());

        ((EditText) field(sheet, 1, R.id.editText)).setText("120");
        ((EditText) field(sheet, 2, R.id.editText)).setText("Visit in May");
        // Options are clicked by their visible text. "South" is the option under the Region
        // element.
        click(sheet, "Competitor");
        click(sheet, "Service");
        click(sheet, "South");
        GridView grid = (GridView) field(sheet, 6, R.id.gridView);
        ((EditText) grid.getChildAt(3).findViewById(R.id.textViewGrid)).setText("7");
        // The grid may hand that cell's view on to show another cell, here the locked "Trucks".
        grid.getAdapter().getView(2, grid.getChildAt(3), grid);
        sheet.findViewById(R.id.saveDoneButton).performClick();
        // SAVE both stores the answers and closes the sheet.
        assertTrue(sheet.isFinishing());

        // Keys are the element numbers 1 to 6. Single answers are strings, multi-choice answers
        // are arrays, and element 5 nests its choices in an object. sorted gives keys in string
        // order, "1" to "6", the same order as this literal.
        String saved = "{\"1\":\"120\",\"2\":\"Visit in May\",\"3\":\"Competitor\",\"4\":[\"Service\"],\"5\":{\"1\":[\"South\"]},\"6\":[\"0\",\"7\"]}";
        assertEquals(new JSONObject(saved).toString(), sorted(FolderPublicDocumentDao.findFolderPublicDocument(FolderDao.getFolderById(502),
                PublicDocumentVersionDao.getById(2001)).getDataJSONObject()));
        // The sync button pushes the stored dataset. The wait polls for up to 20000 ms until the
        // server copy, once sorted, equals the literal exactly.
        folder.findViewById(R.id.syncButton).performClick();
        assertTrue(SignedIn.waitUntil(() -> saved.equals(sorted(serverDataset())), 20000));

        // Reopening rebuilds the form from the stored dataset, so every answer must come back.
        sheet = openFromFolder(folder);
        assertEquals("120", ((EditText) field(sheet, 1, R.id.editText)).getText().toString());
        assertEquals("Visit in May", ((EditText) field(sheet, 2, R.id.editText)).getText().toString());
        // checked walks the form depth-first, so the list follows the form's order.
        assertEquals(List.of("Competitor", "Service", "South"), checked(sheet));
        // Child 3 of the grid is the same cell that was edited above.
        assertEquals("7", ((EditText) ((GridView) field(sheet, 6, R.id.gridView)).getChildAt(3).findViewById(R.id.textViewGrid)).getText().toString());
    }

    @Test
    public void sheetOpenedOutsideAFolderOrFromAFolderThatDroppedItIsReadOnly() {
        Activity folder = SignedIn.signIn(server, app);
        // A sheet opened from the library preview is not tied to any folder, so it must be
        // read-only.
        Activity sheet = openFromLibrary(folder);
        assertReadOnly(sheet);
        sheet.finish();
        // The preview has to be closed before the folder can be tapped.
        folder.findViewById(R.id.buttonClosePreview).performClick();

        click(folder, "Example Customer");
        SignedIn.click(folder.findViewById(R.id.centerPanel), "Customer discovery sheet", 0);
        // DELETE removes the document that was just tapped from the folder, once the confirmation
        // dialog is accepted.
        click(folder, "DELETE");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the deletion, a sheet opened from the library must still be read-only.
        assertReadOnly(openFromLibrary(folder));
    }

    private void assertReadOnly(Activity sheet) {
        // Read-only means the save button is gone, the cancel button reads as the close string,
        // and the inputs are disabled.
        assertEquals(View.GONE, sheet.findViewById(R.id.saveDoneButton).getVisibility());
        assertEquals(sheet.getString(R.string.close), ((TextView) sheet.findViewById(R.id.cancelButton)).getText().toString());
        assertFalse(field(sheet, 1, R.id.editText).isEnabled());
        // An option is located by its text anywhere in the window. The first match is used.
        assertFalse(find(sheet.getWindow().getDecorView(), "Competitor", 0).isEnabled());
    }

    /**
     * Tapping the folder and then the document's title in the centre panel opens that document's
     * preview.
     */
    private Activity openFromFolder(Activity folder) {
        click(folder, "Example Customer");
        SignedIn.click(folder.findViewById(R.id.centerPanel), "Customer discovery sheet", 0);
        return openFromPreview(folder);
    }

    /** Opens the sheet through the preview of its library row, with the folder shown in the centre. */
    private Activity openFromLibrary(Activity folder) {
        ((TextView) folder.findViewById(R.id.searchFieldLibrary)).setText("Customer discovery sheet");
        // A one-slot array lets the lambda hand the found view back, because captured locals must
        // be effectively final.
        View[] found = new View[1];
        // The library search filters the list after a delay, so the test polls for up to 5000 ms
        // for the row.
        assertTrue(SignedIn.waitUntil(() -> (found[0] = find(folder.findViewById(R.id.rightPanelInner), "Customer discovery sheet", 0)) != null, 5000));
        // The match is a text view inside the row. The loop climbs the parents until it reaches
        // the view that contains the preview control.
        View row = found[0];
        while (row.findViewById(R.id.relativeDocPrev) == null) row = (View) row.getParent();
        row.findViewById(R.id.relativeDocPrev).performClick();
        // Idling lets the preview and its open button appear before openFromPreview reads them.
        SignedIn.idle();
        return openFromPreview(folder);
    }

    private Activity openFromPreview(Activity folder) {
        View open = folder.findViewById(R.id.openPopButton);
        // The button's label proves that the preview recognised the document as a discovery sheet.
        assertEquals("OPEN DISCOVERY SHEET", ((TextView) open).getText().toString());
        open.performClick();
        // app.settle returns the activity that is now in front, which must be the sheet.
        Activity sheet = app.settle();
        assertTrue(sheet instanceof DiscoverySheetActivity);
        return sheet;
    }

    private String serverDataset() {
        // The store is read under its own monitor, as everywhere else in these tests where the
        // store is touched.
        synchronized (server.store()) {
            try {
                // The code checks only the second link in folder 502's versions. If that link is
                // not version 2001, it returns null so the caller keeps polling. A missing dataset
                // gives "", which sorted turns into null.
                JSONObject link = server.store().row("clientfolder", 502).getJSONArray("versions").getJSONObject(1);
                return link.getInt("version_id") == 2001 ? link.optString("dataset") : null;
            } catch (Exception e) {
                // Checked JSON exceptions are wrapped so this method can be used inside a lambda.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null for null or empty input. Otherwise only the top-level keys are copied into a
     * TreeMap, so they come out in string order, where "10" would sort before "2". Nested objects
     * keep their own order.
     */
    private static String sorted(Object json) {
        try {
            if (json == null || json.toString().isEmpty()) return null;
            JSONObject in = new JSONObject(json.toString());
            java.util.TreeMap<String, Object> map = new java.util.TreeMap<>();
            for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, in.get(k));
            }
            return new JSONObject(map).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with the id inside the form's n-th element view (1-based, section titles skipped). */
    private static View field(Activity sheet, int element, int id) {
        // Example: for the children [title, Fleet size, Notes], element 1 is the second child,
        // because the title has no label and is not counted. The view is looked up before the
        // count check, so the result can be null if the element has no view with that id.
        ViewGroup form = sheet.findViewById(R.id.componentsLayout);
        int n = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i).findViewById(id);
            if (form.getChildAt(i).findViewById(R.id.labelTextView) != null && ++n == element) return v;
        }
        // Reached when the form has fewer labelled elements than the number asked for.
        throw new AssertionError("No element " + element);
    }

    private static List<String> checked(Activity sheet) {
        List<String> texts = new ArrayList<>();
        collectChecked(sheet.findViewById(R.id.componentsLayout), texts);
        return texts;
    }

    private static void collectChecked(View v, List<String> texts) {
        // The order is pre-order: a checked button is added before anything nested inside it is
        // visited.
        if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) texts.add(((CompoundButton) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectChecked(((ViewGroup) v).getChildAt(i), texts);
    }

    static void click(Activity activity, String text) {
        // Searches the whole window, not just the form, and taps the first view with that text.
        SignedIn.click(activity.getWindow().getDecorView(), text, 0);
    }
}
