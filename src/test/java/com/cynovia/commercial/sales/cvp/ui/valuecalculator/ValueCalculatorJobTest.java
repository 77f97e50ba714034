/*
 * Drives the value calculator screens end to end against the test backend. Each test signs in with
 * SignedIn.signIn, which returns the folder screen. From there a calculator is reached in one of
 * two ways: through the Example Customer folder, where it is editable and saved, or through the
 * library preview, where it is read-only. The helpers find views by their shown text and walk up
 * the view tree to a TableRow or TableLayout, so the tests depend on how the calculator nests its
 * views. Every UI action is followed by SignedIn.idle or a waitUntil poll, so downloads and
 * recalculation finish before anything is asserted. Server effects are read back from
 * server.store(): its request log and its JSON rows.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import static com.cynovia.commercial.sales.cvp.SignedIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.valuecalculator.VCCurrencyRepository;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs V1 and V2: value calculators downloaded, filled in on a customer folder, and their template summaries. */
public class ValueCalculatorJobTest extends BackendTest {

    @Test
    public void definitionAndCurrenciesAreDownloaded() throws Exception {
        // Signing in alone already requests the units and downloads the currencies checked below.
        Activity folder = SignedIn.signIn(server, app);
        assertTrue(server.store().requests.contains("GET /api/getVCUnits"));
        List<String> currencies = new ArrayList<>();
        // Label and symbol are joined with a space so the whole list compares in one assertion;
        // the expected list also fixes the order getAll must return.
        for (VCCurrency c : VCCurrencyRepository.getAll()) currencies.add(c.getLabel() + " " + c.getSymbol());
        assertEquals(List.of("Euro \u20ac", "Pound sterling \u00a3", "US dollar $"), currencies);

        addToCustomerFolder(folder, "Lubricants calculator");

        // Adding the calculator to the folder starts the download of version 3002; the test polls
        // for up to 20 s until it is marked downloaded.
        assertTrue(SignedIn.waitUntil(() -> PublicDocumentVersionDao.getById(3002).isDownloaded(), 20000));
        assertTrue(server.store().requests.contains("GET /api/version/3002/modules"));
        // The file kept on the device must equal the modules array the server holds for version
        // 3002, compared as serialized JSON text.
        JSONArray stored = new JSONArray(StorageFiles.readFileToString(StorageFiles.getValueCalculatorFile(PublicDocumentVersionDao.getById(3002))));
        assertEquals(server.store().db.getJSONObject("versions").getJSONObject("3002").getJSONArray("modules").toString(), stored.toString());
    }

    @Test
    public void valuesEnteredOnACustomerFolderRecalculateAndAreSavedAndShownAgain() throws Exception {
        Activity folder = SignedIn.signIn(server, app);
        addToCustomerFolder(folder, "Lubricants calculator");
        Activity vc = openFromFolder(folder, "Lubricants calculator");
        // The nine texts are unit, title and two cell values for each of the two rows, then the
        // first cell of the totals row ("0").
        assertEquals(List.of("$/litre", "Oil price", "10", "12", "litre", "Yearly volume", "1000", "800", "0"),
                rowTexts(vc, "Oil price", 9));

        // Switching to Euro and Imperial relabels the units ($/litre becomes €/gallon, litre
        // becomes gallon), while the entered numbers 10 and 12 stay unchanged.
        select(vc, R.id.currencyDropDown, "Euro");
        select(vc, R.id.metricDropDown, "Imperial");
        // One cell of a normal row and one of the totals row are edited; the 9th text then moves
        // from 0 to 100.
        enter(cells(vc, "Yearly volume").get(0), "1200");
        enter(totals(vc, "Yearly volume").get(0), "100");
        assertEquals(List.of("\u20ac/gallon", "Oil price", "10", "12", "gallon", "Yearly volume", "1200", "800", "100"),
                rowTexts(vc, "Oil price", 9));
        click(vc, "Customer summary", 0);
        // The expected savings are the difference of the two bars, 12100 − 9600 = 2500, shown as
        // "€ 2.5K".
        assertSummary(vc, "\u20ac 12100", "\u20ac 9600", "\u20ac 2.5K", "20.66%", "5.76 months");

        vc.findViewById(R.id.saveDoneButton).performClick();
        // Save-and-done must finish the calculator; the saved data is then read back from the
        // local record that links folder 502 to version 3002.
        assertTrue(vc.isFinishing());
        JSONObject saved = FolderPublicDocumentDao.findFolderPublicDocument(FolderDao.getFolderById(502), PublicDocumentVersionDao.getById(3002)).getDataJSONObject();
        // Unit type (lowercase), currency symbol, row 112 column A and the total row's AT are
        // concatenated so one assertion covers them; the entered numbers come back as decimal text
        // (1200.0, 100.0).
        assertEquals("imperial \u20ac 1200.0 100.0", saved.getString("unittype") + " " + saved.getString("currency") + " "
                + saved.getJSONObject("rows").getJSONObject("112").getString("A") + " " + saved.getJSONObject("rows").getJSONObject("total").getString("AT"));
        // Sync uploads the folder. The test polls the server's clientfolder row until its dataset
        // for 3002 holds the entered total.
        folder.findViewById(R.id.syncButton).performClick();
        assertTrue(SignedIn.waitUntil(() -> serverDataset(3002).contains("\"AT\":\"100.0\""), 20000));

        // Reopening must restore the currency and values from the saved data rather than the
        // template defaults.
        vc = openFromFolder(folder, "Lubricants calculator");
        assertEquals("Euro", ((VCCurrency) ((Spinner) vc.findViewById(R.id.currencyDropDown)).getSelectedItem()).getLabel());
        assertEquals(List.of("\u20ac/gallon", "Oil price", "10", "12", "gallon", "Yearly volume", "1200", "800", "100"),
                rowTexts(vc, "Oil price", 9));
        click(vc, "Customer summary", 0);
        assertSummary(vc, "\u20ac 12100", "\u20ac 9600", "\u20ac 2.5K", "20.66%", "5.76 months");
    }

    @Test
    public void everyTemplateShowsItsSummaryReadOnlyOutsideAFolder() throws Exception {
        Activity folder = SignedIn.signIn(server, app);

        Activity vc = openFromLibrary(folder, "Lubricants calculator");
        // Opened from the library, the calculator has no save button and its cells are disabled.
        assertEquals(View.GONE, vc.findViewById(R.id.saveDoneButton).getVisibility());
        assertFalse(cells(vc, "Yearly volume").get(0).isEnabled());
        click(vc, "Customer summary", 0);
        // Template defaults without folder data: 10000 − 9600 gives savings of $ 400.
        assertSummary(vc, "$ 10000", "$ 9600", "$ 400", "4.00%", "36.00 months");
        assertEquals("Helix Ultra / Helix HX8", text(vc, R.id.currentBarLeft) + " / " + text(vc, R.id.proposedBarLeft));
        assertEquals(864, vc.findViewById(R.id.proposedBar).getLayoutParams().width);
        close(vc, folder);

        vc = openFromLibrary(folder, "Commercial fuels calculator");
        click(vc, "Customer summary", 0);
        // texts joins the fields with "|" so a mismatch shows every field at once.
        assertEquals("$ 1000|$ 10000|$ 200|$ 50|5%|$ 11250|$ 1000|$ 10000", texts(vc, R.id.maintainceTitle, R.id.consumptionTitle, R.id.refuellingTitle,
                R.id.finesTitle, R.id.reductionTitle, R.id.dotsTextViewMiddle, R.id.barValue1, R.id.barValue2));
        // The two bar widths keep the 1 : 10 ratio of the bar values $ 1000 and $ 10000.
        assertEquals(List.of(65, 650), List.of(vc.findViewById(R.id.bar1).getLayoutParams().width, vc.findViewById(R.id.bar2).getLayoutParams().width));
        close(vc, folder);

        vc = openFromLibrary(folder, "CRT calculator");
        click(vc, "Summary", 0);
        List<String> crt = AppRunner.visibleTexts(vc);
        // Texts of the CRT summary are not read by id here, so containsAll only checks they are
        // visible somewhere.
        assertTrue(crt.toString(), crt.containsAll(List.of("Fuel spent", "Toll and tax", "Total", "$ 100", "$ 80", "$ 20", "20%")));
        close(vc, folder);

        vc = openFromLibrary(folder, "Helix top-up calculator");
        click(vc, "Customer summary", 0);
        // Each month's bar holds two weighted children: Month 1 splits 0.75 / 0.25, and Month 2
        // puts all the weight on side 1.
        assertEquals(List.of(0.75f, 0.25f, 0f, 1f), List.of(barWeight(vc, "Month 1", 0), barWeight(vc, "Month 1", 1), barWeight(vc, "Month 2", 0), barWeight(vc, "Month 2", 1)));
        close(vc, folder);

        vc = openFromLibrary(folder, "Profit calculator");
        // The profit calculator hides the metric dropdown.
        assertEquals(View.GONE, vc.findViewById(R.id.metricDropDown).getVisibility());
        click(vc, "Customer summary", 0);
        assertEquals("Margin|25%|$ 25", texts(vc, R.id.percentTitle, R.id.percentTotal, R.id.graphTotal));
        assertTrue(AppRunner.visibleTexts(vc).containsAll(List.of("Fuel", "Lubricants")));
        close(vc, folder);

        vc = openFromLibrary(folder, "ODI calculator");
        // The ODI calculator uses its own distance and volume dropdowns; the enum names Kilometer
        // and Liters relabel mile and gallon to kilometer and litre, and the values 1000 and 100
        // stay as entered.
        assertEquals(View.VISIBLE, vc.findViewById(R.id.odiVolumeDropDown).getVisibility());
        assertEquals(List.of("mile", "Distance", "1000", "gallon", "Fuel", "100"), rowTexts(vc, "Distance", 6));
        select(vc, R.id.odiDistanceTimeDropDown, "Kilometer");
        select(vc, R.id.odiVolumeDropDown, "Liters");
        assertEquals(List.of("kilometer", "Distance", "1000", "litre", "Fuel", "100"), rowTexts(vc, "Distance", 6));
        click(vc, "Customer summary", 0);
        assertEquals("Fuel cost|Savings|CO2|CO2 saved|$ 300|$ 30|2000 lbs|200 lbs", texts(vc, R.id.titleOne, R.id.titleTwo, R.id.titleThree, R.id.titleFour,
                R.id.detailsOne, R.id.detailTwo, R.id.detailsThree, R.id.detailsFour));
        // Picking another scenario recomputes all four details without leaving the summary.
        select(vc, R.id.scenariosDropdown, "Scenario B");
        assertEquals("$ 200|$ 10|1000 lbs|50 lbs", texts(vc, R.id.detailsOne, R.id.detailTwo, R.id.detailsThree, R.id.detailsFour));
    }

    @Test
    public void formulasFollowPrecedenceBracketsUnaryMinusAndReferences() throws Exception {
        Activity folder = SignedIn.signIn(server, app);
        Activity vc = openFromLibrary(folder, "Savings calculator");
        // Expected values come from the formulas of the backend's Savings calculator template. The
        // ∞ and NaN texts are what the calculator shows for those results, as asserted.
        assertEquals("11 -5", join(cells(vc, "Precedence")));
        assertEquals("20 800", join(cells(vc, "Unary minus")));
        assertEquals("-125 \u221e", join(cells(vc, "Division")));
        assertEquals("Helix \u221e", join(cells(vc, "Product")));
        List<String> texts = AppRunner.visibleTexts(vc);
        // The five texts from the row titled "Missing" onward are compared as one window.
        assertEquals(List.of("Missing", "NaN", "10", "Helix", "20"), texts.subList(texts.indexOf("Missing"), texts.indexOf("Missing") + 5));
        assertEquals("10000 9600", join(totals(vc, "Oil price")));
    }

    /** count visible texts from the unit label before the row titled rowTitle. */
    private static List<String> rowTexts(Activity vc, String rowTitle, int count) {
        List<String> texts = AppRunner.visibleTexts(vc);
        // Minus one because the unit label is shown just before the title; an absent title gives
        // indexOf −1, so subList throws rather than failing an assertion.
        int first = texts.indexOf(rowTitle) - 1;
        return texts.subList(first, first + count);
    }

    private static void assertSummary(Activity vc, String current, String proposed, String savings, String benefit, String period) {
        // Both sides are joined with "|", so a mismatch prints all five summary values.
        assertEquals(String.join("|", current, proposed, savings, benefit, period),
                texts(vc, R.id.currentBarRight, R.id.proposedBarRight, R.id.savingsTextView, R.id.benefitsTextView, R.id.periodTextView));
    }

    private void addToCustomerFolder(Activity folder, String title) {
        // Opening the customer folder first makes the library row's grid click add the document to
        // that folder.
        click(folder, "Example Customer", 0);
        View row = libraryRow(folder, title);
        row.findViewById(R.id.relative_itemgrid).performClick();
        SignedIn.idle();
    }

    private Activity openFromFolder(Activity folder, String title) {
        click(folder, "Example Customer", 0);
        // The search is limited to centerPanel so it hits the folder's entry, not the library row
        // with the same title.
        SignedIn.click(folder.findViewById(R.id.centerPanel), title, 0);
        return open(folder);
    }

    private Activity openFromLibrary(Activity folder, String title) {
        // Opens the document preview whose open button open() then presses.
        libraryRow(folder, title).findViewById(R.id.relativeDocPrev).performClick();
        SignedIn.idle();
        return open(folder);
    }

    private View libraryRow(Activity folder, String title) {
        ((TextView) folder.findViewById(R.id.searchFieldLibrary)).setText(title);
        View[] row = new View[1];
        // The one-element array lets the lambda keep the found view; the poll gives the search
        // filter up to 5 s to show the row.
        assertTrue(SignedIn.waitUntil(() -> (row[0] = find(folder.findViewById(R.id.rightPanelInner), title, 0)) != null, 5000));
        View r = row[0];
        while (r.findViewById(R.id.relativeDocPrev) == null) r = (View) r.getParent();
        return r;
    }

    /** Presses the preview's open button (downloading first when needed) and returns the calculator once loaded. */
    private Activity open(Activity folder) {
        TextView open = folder.findViewById(R.id.openPopButton);
        // A label not starting with "OPEN" means the document still needs downloading. The first
        // click downloads it, then the test polls until the button shows OPEN again.
        if (!open.getText().toString().startsWith("OPEN")) {
            open.performClick();
            assertTrue(SignedIn.waitUntil(() -> open.isShown() && open.getText().toString().startsWith("OPEN"), 20000));
        }
        open.performClick();
        // settle returns the activity now in front, which must be the calculator.
        Activity vc = app.settle();
        assertTrue(vc instanceof ValueCalculatorActivity);
        // The progress layout turning GONE marks the calculator as loaded.
        assertTrue(SignedIn.waitUntil(() -> vc.findViewById(R.id.progressLayout).getVisibility() == View.GONE, 10000));
        return vc;
    }

    private void close(Activity vc, Activity folder) {
        vc.finish();
        // Closing the preview too lets the next openFromLibrary start from the library list.
        folder.findViewById(R.id.buttonClosePreview).performClick();
        SignedIn.idle();
    }

    private String serverDataset(int versionId) {
        // Reads the row while holding the store's monitor, so it is not read while other code that
        // locks the same object changes it.
        synchronized (server.store()) {
            try {
            // The folder row's versions array links each version id to its dataset string.
            // Returning "" when none matches keeps the caller's waitUntil polling.
            JSONArray links = server.store().row("clientfolder", 502).optJSONArray("versions");
            for (int i = 0; i < links.length(); i++) {
                if (links.optJSONObject(i).optInt("version_id") == versionId) return links.optJSONObject(i).optString("dataset");
            }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return "";
        }
    }

    private static void select(Activity vc, int spinnerId, String label) {
        Spinner spinner = vc.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // Currencies match on their label, enums on their constant name ("Imperial",
            // "Kilometer"), and anything else on String.valueOf.
            String text = item instanceof VCCurrency ? ((VCCurrency) item).getLabel() : item instanceof Enum ? ((Enum<?>) item).name() : String.valueOf(item);
            if (text.equals(label)) {
                spinner.setSelection(i);
                SignedIn.idle();
                return;
            }
        }
        // Fails the test when the spinner has no such entry.
        throw new AssertionError("No " + label);
    }

    private static void enter(EditText cell, String text) {
        cell.setText(text);
        // The Done editor action is what commits the typed value, and idle then lets the
        // recalculation run.
        cell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedIn.idle();
    }

    /** The cell edit texts of the row whose title is shown as rowTitle. */
    private static List<EditText> cells(Activity vc, String rowTitle) {
        View row = find(vc.getWindow().getDecorView(), rowTitle, 0);
        assertNotNull(rowTitle, row);
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        return cellsOf(row);
    }

    /** The cells of the totals row of the table that holds the row titled rowTitle. */
    private static List<EditText> totals(Activity vc, String rowTitle) {
        View row = cells(vc, rowTitle).get(0);
        while (!(row.getParent() instanceof TableLayout)) row = (View) row.getParent();
        TableLayout table = (TableLayout) row.getParent();
        return cellsOf(table.getChildAt(table.getChildCount() - 1));
    }

    private static List<EditText> cellsOf(View row) {
        LinearLayout layout = row.findViewById(R.id.cellsLayout);
        List<EditText> cells = new ArrayList<>();
        // Each child of cellsLayout is a wrapper whose first child is the EditText.
        for (int i = 0; i < layout.getChildCount(); i++) cells.add((EditText) ((ViewGroup) layout.getChildAt(i)).getChildAt(0));
        return cells;
    }

    private static float barWeight(Activity vc, String rowTitle, int side) {
        View row = find(vc.getWindow().getDecorView(), rowTitle, 0);
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        // The first child of cellsLayout is the bar; side 0 or 1 picks which of its two children's
        // weight is read.
        ViewGroup bar = (ViewGroup) ((ViewGroup) row.findViewById(R.id.cellsLayout)).getChildAt(0);
        return ((LinearLayout.LayoutParams) bar.getChildAt(side).getLayoutParams()).weight;
    }

    private static String join(List<EditText> cells) {
        List<String> texts = new ArrayList<>();
        for (EditText cell : cells) texts.add(cell.getText().toString());
        return String.join(" ", texts);
    }

    private static String text(Activity vc, int id) {
        return ((TextView) vc.findViewById(id)).getText().toString();
    }

    private static String texts(Activity vc, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(vc, id));
        return String.join("|", texts);
    }

    /**
     * Searches the whole window and clicks the nth view showing the text.
     */
    static void click(Activity activity, String text, int n) {
        SignedIn.click(activity.getWindow().getDecorView(), text, n);
    }
}
