/*
 * Builds and drives the interactive value calculator for a ValueCalculator model. The constructor
 * creates tabs and posts a main-thread runnable that inflates one table per module, fills shared
 * maps of formulas, numbers, cell views, edit texts and drop-downs keyed like "Module3!B2", and
 * queues views in a PendingViewMap. It then messages RefreshHandler, which flushes the queued
 * views, restores saved folder data or disables editing, and runs recalculate. recalculate inlines
 * cell references into each formula, evaluates it, writes results back to the views and calls
 * updateSummary, which fills a summary chosen by calculator type. saveState and loadFolder write
 * and read typed cells as JSON.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.dao.valuecalculator.VCCurrencyRepository;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.CellView;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.FormulaUtil;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCUnit;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculator;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorColumn;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorModule;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorRow;
import com.cynovia.commercial.sales.cvp.ui.valuecalculator.expression.ExpressionEvaluator;
import com.cynovia.commercial.sales.cvp.ui.views.MGDropDownView;
import com.cynovia.commercial.sales.cvp.ui.views.MGEditText;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.NumberFormatter;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorController {

    /**
     * Active currency whose symbol prefixes amounts and which row units are built from; the build
     * runnable sets it to the "USD" repository entry, and loaded data replaces it only when its
     * symbol is found.
     */
    public VCCurrency currency;
    /**
     * Unit system passed to row unit labels; a saved "unittype" replaces it only when the label
     * resolves to a type.
     */
    public VCUnit.Type unitType = VCUnit.Type.Metric;
    /**
     * ODI-only distance and volume choices used by refreshUnits; loadFolder updates them from
     * "custom_distance_time_odi" and "custom_volume_odi" when those labels resolve.
     */
    public VCUnit.ODIDistanceTime odiDistanceTime = VCUnit.ODIDistanceTime.Mile;
    public VCUnit.ODIVolume odiVolume = VCUnit.ODIVolume.Gallons;

    /**
     * Column letters A to F in display order. Header building, JSON loading and the ODI titles
     * iterate or index this array, so a column beyond F is neither shown as a header nor restored
     * from saved data.
     */
    public static final String[] COLUMN_LETTERS = {"A", "B", "C", "D", "E", "F"};

    // Evaluated results by formula expression, shared between instances
    private static Map<String, Double> CACHED_RESULTS = new HashMap<>();

    /**
     * Secondary summary block holding modules such as Lubricants index 8, Profit 4 and 5, or ODI 9
     * and 10. The first module of its group creates it, the next appends to it, and it is then
     * placed in the summary layout.
     */
    private LinearLayout auxiliaryLayout;

    /**
     * Main summary section: title view at child 0, the module table at child 1 and, in most paths,
     * an annotation after it. The Helix path and updateHelixBars read child 1 as the table.
     */
    private LinearLayout sectionLayout;

    /**
     * Package-private so UnitSpinnerListener can post work to the activity's UI thread.
     */
    ValueCalculatorActivity activity;

    private ValueCalculator calculator;

    /**
     * Formula text by cell key, for example "Module4!C2". Each entry keeps a leading character
     * that recalculate drops with substring(1). Keys also cover header formulas ("Module3!TB") and
     * row title formulas ("Module3!T2").
     */
    private Map<String, String> formulas = new HashMap<>();
    /**
     * View that displays each cell, under the same keys. A formula that references a key found in
     * neither this map nor values evaluates to NaN.
     */
    private Map<String, CellView> cellViews = new HashMap<>();
    /**
     * Unit label per row, filled only for rows whose fuel-save image is hidden; access is
     * synchronized on the map here and in refreshUnits.
     */
    private final Map<ValueCalculatorRow, MGTextView> unitViews = new HashMap<>();
    /**
     * Numeric cell values: constant column values, parsed user input, the per-row ER, VA and FS
     * fields, and every formula's result after recalculate. A result is NaN when a reference is
     * missing, and negative infinity on evaluation failure or for "!T" keys.
     */
    private Map<String, Double> values = new HashMap<>();

    /**
     * Editable cells only, keyed by ModuleKey.getQualifiedKey(). The loaders look them up as
     * "<rowId>.<letter>", "total.<letter>T" and "info.<moduleId>.<letter>I", and saveState walks
     * them all.
     */
    private Map<String, MGEditText> editTexts = new HashMap<>();
    /**
     * Title drop-downs keyed "<rowId>.T"; their selected positions are saved and restored under
     * the cell key "T".
     */
    private Map<String, MGDropDownView> dropDowns = new HashMap<>();

    /**
     * True only while recalculate writes results into the views, so each cell's TextWatcher does
     * not record those writes as user edits.
     */
    private boolean recalculating = false;
    /**
     * Set when a typed number is stored and cleared at the start of recalculate; a back press
     * recalculates only while it is set.
     */
    private boolean hasChanges = false;

    /**
     * Collects views through addView2 or insertView during the build; RefreshHandler calls
     * flushViews on it before loading data and recalculating.
     */
    private PendingViewMap summaryRenderer = new PendingViewMap();

    /**
     * Background thread started in the constructor and stopped by quitThread.
     */
    private HandlerThread handlerThread;

    /**
     * Created with the no-argument Handler constructor, so it delivers on the Looper of the thread
     * that constructs the controller.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();

    /**
     * Keys of cells whose typed value the TextWatcher stored.
     */
    private Set<ValueCalculatorActivity.ModuleKey> changedCells = new HashSet<>();

    /**
     * Zero-based ODI scenario index. Scenario p corresponds to module number p + 5 in
     * ScenarioSpinnerListener, and to module position p + 5 when saved.
     */
    int selectedScenario = 0;

    /**
     * With a null calculator this only finishes the activity. Module views are built later, in a
     * runnable posted to the main looper. Until that runs, sectionLayout and the cell maps stay
     * empty, even after the constructor returns.
     */
    public ValueCalculatorController(ValueCalculatorActivity activity, ValueCalculator calculator) throws org.json.JSONException {
        this.activity = activity;

        if (calculator != null) {
            List<String> titles = new ArrayList<>();

            // CRT calculators get one tab per module, in module order, so moduleCount later
            // selects each module's tab. Other types get two tabs. getContentLayout always uses
            // the last tab for the summary.
            if (calculator.isCRT()) {
                for (ValueCalculatorModule module : calculator.getValueCalculatorModules()) {
                    titles.add(module.getTitle());
                }
            } else {
                titles.add(activity.getString(R.string.value_estimator));
                titles.add(activity.getString(R.string.customer_summary));
            }

            this.activity.createTabs(titles.toArray(new String[0]));

            this.calculator = calculator;

            handlerThread = new HandlerThread(ValueCalculatorController.class.getSimpleName());
            handlerThread.start();

            // Inflation and all map filling run on the main thread after its current work. The
            // runnable ends by messaging refreshHandler, so loading and recalculation follow the
            // build.
            Handler inflatorHandler = new Handler(Looper.getMainLooper());
            inflatorHandler.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = LayoutInflater.from(ValueCalculatorController.this.activity);

                    // Starts from USD before any saved data is read; onCurrencyChanged lets
                    // subclasses react.
                    currency = VCCurrencyRepository.getByUnit("USD");
                    onCurrencyChanged(currency);

                    if (ValueCalculatorController.this.calculator != null) {
                        int moduleCount = 0;

                        for (ValueCalculatorModule module : ValueCalculatorController.this.calculator.getValueCalculatorModules()) {
                            TableLayout moduleLayout = (TableLayout) inflater.inflate(R.layout.vc_table, null);

                            moduleLayout.setPadding(
                                    0,
                                    0,
                                    0,
                                    moduleLayout.getContext().getResources().getDimensionPixelSize(R.dimen.module_padding));

                            // The info block has a header row with one cell per info column name
                            // and a value row of cells keyed in section "info", row 1. Each cell's
                            // column key gets "I" appended, so it never collides with an ordinary
                            // row cell of the same letter.
                            if (module.hasInfo()) {
                                TableRow infoRow = (TableRow) inflater.inflate(R.layout.vc_template3_legenda, null);
                                TableLayout infoTableLayout = (TableLayout) infoRow.findViewById(R.id.infoTableLayout);
                                MGTextView infoTitleView = (MGTextView) infoRow.findViewById(R.id.titleTextView);

                                infoTitleView.setText(module.getInfo().getTitle() != null ? module.getInfo().getTitle() : module.getTitle());

                                // Hidden whenever the module title is empty, even when the info
                                // block has its own title.
                                if (module.getTitle().isEmpty()) {
                                    infoTitleView.setVisibility(View.GONE);
                                }

                                TableRow headerRow = (TableRow) inflater.inflate(R.layout.vc_header_row, null);

                                View leftArea = headerRow.findViewById(R.id.leftArea);
                                leftArea.setVisibility(View.GONE);

                                LinearLayout cellsLayout = (LinearLayout) headerRow.findViewById(R.id.cellsLayout);

                                for (ValueCalculatorColumn col : module.getInfo().getColumns()) {
                                    MGEditText cell = (MGEditText) inflater.inflate(R.layout.vc_header_cell, null);
                                    cell.setText(col.getName());

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                                    cell.setLayoutParams(layoutParams);
                                    cellsLayout.addView(cell);
                                }

                                // Every cell has weight 1. With a single column, this blank cell
                                // makes the lone header take half the width instead of the whole
                                // row.
                                if (cellsLayout.getChildCount() == 1) {
                                    MGEditText cell = (MGEditText) inflater.inflate(R.layout.vc_header_cell, null);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                                    cell.setLayoutParams(layoutParams);
                                    cellsLayout.addView(cell);
                                }

                                headerRow.setPadding(0, 0, 0, 0);

                                infoTableLayout.addView(headerRow);

                                TableRow valueRow = (TableRow) inflater.inflate(R.layout.vc_row, null);
                                View valueLeftArea = valueRow.findViewById(R.id.leftArea);
                                valueLeftArea.setVisibility(View.GONE);
                                LinearLayout valueCellsLayout = (LinearLayout) valueRow.findViewById(R.id.cellsLayout);

                                for (ValueCalculatorColumn col : module.getInfo().getColumns()) {
                                    addCell(new ValueCalculatorActivity.ModuleKey(module, "info", 1, col.getKey() + "I"), col, valueCellsLayout);
                                }

                                // Matches the blank header cell added above; INVISIBLE rather than
                                // GONE keeps its half of the width.
                                if (valueCellsLayout.getChildCount() == 1) {
                                    LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.vc_row_cell, null);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                                    cell.setVisibility(View.INVISIBLE);
                                    cell.setLayoutParams(layoutParams);
                                    valueCellsLayout.addView(cell);
                                }

                                ((LinearLayout) valueCellsLayout.getParent()).setPadding(0, 0, 0, 0);

                                infoTableLayout.addView(valueRow);

                                moduleLayout.addView(infoRow);
                            }

                            // Header labels that are formulas are registered under
                            // "Module<n>!T<letter>", for example "Module3!TB", so recalculate can
                            // write their resolved text into the header cell.
                            if (module.hasHeaders()) {
                                TableRow headersRow = (TableRow) inflater.inflate(R.layout.vc_header_row, null);
                                String title = module.getLabel("title");

                                MGTextView titleView = (MGTextView) headersRow.findViewById(R.id.titleTextView);
                                titleView.setText(title);

                                LinearLayout cellsLayout = (LinearLayout) headersRow.findViewById(R.id.cellsLayout);

                                for (String letter : COLUMN_LETTERS) {
                                    if (module.hasHeader(letter)) {
                                        MGEditText cell = (MGEditText) inflater.inflate(R.layout.vc_header_cell, null);
                                        cell.setText(module.getLabel(letter));
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                                        cell.setLayoutParams(layoutParams);
                                        cellsLayout.addView(cell);

                                        if (FormulaUtil.isFormula(module.getLabel(letter))) {
                                            formulas.put("Module" + module.getNumber() + "!T" + letter, FormulaUtil.normalizeFormula(module.getLabel(letter), module.getNumber()));
                                            cellViews.put("Module" + module.getNumber() + "!T" + letter, cell);
                                        }
                                    }
                                }

                                // The header row is added only when it shows at least one column
                                // header or a non-empty title.
                                if (cellsLayout.getChildCount() > 0 || !TextUtils.isEmpty(title)) {
                                    moduleLayout.addView(headersRow);
                                }
                            }

                            // j only walks the array; keys use the row's own index, so a row whose
                            // getIndex() is 3 produces cells such as "Module2!A3" wherever it
                            // sits.
                            for (int j = 1; j <= module.getRows().length; ++j) {
                                ValueCalculatorRow moduleRow = module.getRows()[j - 1];
                                int rowNumber = moduleRow.getIndex();

                                TableRow rowLayout = (TableRow) inflater.inflate(R.layout.vc_row, null);

                                // Single-row modules get a bordered background on both the title
                                // area and the cells area.
                                if (module.getRows().length == 1) {
                                    rowLayout.findViewById(R.id.leftArea).setBackground(
                                            ContextCompat.getDrawable(ValueCalculatorController.this.activity, R.drawable.border_edittext));
                                    rowLayout.findViewById(R.id.cellsLayout).setBackground(
                                            ContextCompat.getDrawable(ValueCalculatorController.this.activity, R.drawable.border_edittext));
                                }

                                // CRT modules other than index 4 show the fuel-save image, and
                                // those rows then get no unit label below.
                                boolean showFuelSave = ValueCalculatorController.this.calculator.isCRT() && module.getIndex() != 4;

                                rowLayout.findViewById(R.id.fuelSaveImage).setVisibility(showFuelSave ? View.VISIBLE : View.GONE);

                                MGTextView titleTextCell = (MGTextView) rowLayout.findViewById(R.id.titleTextView);
                                MGDropDownView titleDropDown = (MGDropDownView) rowLayout.findViewById(R.id.titleDropDown);

                                if (moduleRow.getTitle() != null) {
                                    titleTextCell.setVisibility(View.VISIBLE);
                                    titleDropDown.setVisibility(View.GONE);

                                    // A formula title is registered under "Module<n>!T<row>" and
                                    // left blank here; recalculate fills it with the referenced
                                    // cell's text.
                                    if (FormulaUtil.isFormula(moduleRow.getTitle())) {
                                        formulas.put("Module" + module.getNumber() + "!T" + rowNumber, FormulaUtil.normalizeFormula(moduleRow.getTitle(), module.getNumber()));
                                    } else {
                                        titleTextCell.setText(moduleRow.getTitle());
                                    }

                                    // Rows whose fuel-save flag is "1" get a green title and a
                                    // green fuel-save image.
                                    if ((moduleRow.getFuelSave() != null) && moduleRow.getFuelSave().equalsIgnoreCase("1")) {
                                        titleTextCell.setTextColor(titleTextCell.getContext().getResources().getColor(R.color.green_008443));

                                        ((ImageView) rowLayout.findViewById(R.id.fuelSaveImage)).setImageResource(R.color.green_008443);
                                    }

                                    cellViews.put("Module" + module.getNumber() + "!T" + rowNumber, titleTextCell);
                                } else {
                                    titleTextCell.setVisibility(View.GONE);
                                    titleDropDown.setVisibility(View.VISIBLE);

                                    // Rows without a fixed title get a product drop-down. The list
                                    // is copied, so putting the "select a product" prompt at entry
                                    // 0 leaves the model's list unchanged. set(0, ...) needs the
                                    // list to hold at least one entry.
                                    List<CharSequence> items = new ArrayList<>(moduleRow.getTitleDropDown());
                                    items.set(0, ValueCalculatorController.this.activity.getString(R.string.select_a_product));

                                    ArrayAdapter<CharSequence> dataAdapter =
                                            new ArrayAdapter<>(rowLayout.getContext(), R.layout.simple_spinner_item, items);
                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    titleDropDown.setAdapter(dataAdapter);
                                    // Restores the model's selected index before the listener is
                                    // attached; after that, each selection makes
                                    // UnitSpinnerListener post a recalculate.
                                    titleDropDown.setSelection(moduleRow.selectedTitleIndex);
                                    titleDropDown.setOnItemSelectedListener(new UnitSpinnerListener(ValueCalculatorController.this));

                                    cellViews.put("Module" + module.getNumber() + "!T" + rowNumber, titleDropDown);
                                    // The tag carries the row id and key "T", which saveState
                                    // reads to file the selected position under the row's section.
                                    titleDropDown.setTag(new ValueCalculatorActivity.ModuleKey(module, String.valueOf(moduleRow.getId()), rowNumber, "T"));

                                    dropDowns.put(moduleRow.getId() + ".T", titleDropDown);
                                }

                                // Per-row exchange rate, VAT and fuel-save values become
                                // two-letter keys such as "Module2!ER3" that formulas can
                                // reference; an empty string reads as 0.
                                values.put("Module" + module.getNumber() + "!ER" + rowNumber, parseDouble(moduleRow.getExchangeRate()));
                                values.put("Module" + module.getNumber() + "!VA" + rowNumber, parseDouble(moduleRow.getVat()));
                                values.put("Module" + module.getNumber() + "!FS" + rowNumber, parseDouble(moduleRow.getFuelSave()));

                                MGTextView unitTextCell = (MGTextView) rowLayout.findViewById(R.id.unitTextView);

                                // The first label uses getUnit with false; refreshUnits later
                                // rewrites it with true, using ODI units for ODI calculators.
                                if (!showFuelSave) {
                                    unitTextCell.setText(moduleRow.getUnit(currency, unitType, false));

                                    synchronized (unitViews) {
                                        unitViews.put(moduleRow, unitTextCell);
                                    }
                                }

                                LinearLayout rowCells = (LinearLayout) rowLayout.findViewById(R.id.cellsLayout);

                                // One cell per column, keyed by module, row id, row index and
                                // column key; summaries and formulas later read these cells by
                                // keys such as "Module2!A3".
                                for (ValueCalculatorColumn col : moduleRow.getColumns()) {
                                    addCell(new ValueCalculatorActivity.ModuleKey(module, String.valueOf(moduleRow.getId()), rowNumber, col.getKey()), col, rowCells);
                                }

                                moduleLayout.addView(rowLayout);
                            }

                            // The totals row holds cells in section "total", row 1, with "T"
                            // appended to each column key. It is hidden unless at least one of its
                            // columns is visible.
                            if (module.hasTotals()) {
                                TableRow rowLayout = (TableRow) inflater.inflate(R.layout.vc_row, null);
                                LinearLayout rowCells = (LinearLayout) rowLayout.findViewById(R.id.cellsLayout);

                                boolean rowIsHidden = true;

                                for (ValueCalculatorColumn col : module.getTotals().getColumns()) {
                                    if (col.isVisible()) {
                                        rowIsHidden = false;
                                    }

                                    addCell(new ValueCalculatorActivity.ModuleKey(module, "total", 1, col.getKey() + "T"), col, rowCells);
                                }

                                rowLayout.setVisibility(rowIsHidden ? View.GONE : View.VISIBLE);

                                moduleLayout.addView(rowLayout);
                            }

                            // Routes each module's table by calculator type and module index. Some
                            // modules build sectionLayout or auxiliaryLayout for the summary tab,
                            // and ODI modules 4 to 8 are dropped. The CRT module with index 4 adds
                            // only its annotation, and every other module goes to a tab with its
                            // title.
                            if (ValueCalculatorController.this.calculator.isCommercialFuels() && module.getIndex() == 8) {
                                sectionLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                sectionLayout.addView(titleView.getView());

                                sectionLayout.addView(moduleLayout);

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());
                                sectionLayout.addView(annotationView.getView());
                            } else if (ValueCalculatorController.this.calculator.isLubricants() && module.getIndex() == 8) {
                                auxiliaryLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                auxiliaryLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                auxiliaryLayout.addView(titleView.getView());

                                auxiliaryLayout.addView(moduleLayout);
                            } else if (ValueCalculatorController.this.calculator.isLubricants() && module.getIndex() == 9) {
                                sectionLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                sectionLayout.addView(titleView.getView());

                                sectionLayout.addView(moduleLayout);

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());
                                sectionLayout.addView(annotationView.getView());
                            } else if (ValueCalculatorController.this.calculator.isHelixTopUp() && module.getIndex() == 2) {
                                sectionLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                sectionLayout.addView(titleView.getView());

                                sectionLayout.addView(moduleLayout);

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());
                                sectionLayout.addView(annotationView.getView());
                            } else if (ValueCalculatorController.this.calculator.isProfit() && module.getIndex() == 4) {
                                auxiliaryLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                auxiliaryLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                auxiliaryLayout.addView(titleView.getView());

                                auxiliaryLayout.addView(moduleLayout);
                            } else if (ValueCalculatorController.this.calculator.isProfit() && module.getIndex() == 5) {
                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                auxiliaryLayout.addView(titleView.getView());

                                auxiliaryLayout.addView(moduleLayout);
                            } else if (ValueCalculatorController.this.calculator.isProfit() && module.getIndex() == 6) {
                                sectionLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                sectionLayout.addView(titleView.getView());

                                sectionLayout.addView(moduleLayout);

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());
                                sectionLayout.addView(annotationView.getView());
                            } else if (ValueCalculatorController.this.calculator.isODI() && module.getIndex() == 9) {
                                auxiliaryLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                auxiliaryLayout.setOrientation(LinearLayout.VERTICAL);

                                auxiliaryLayout.addView(moduleLayout);
                            } else if (ValueCalculatorController.this.calculator.isODI() && module.getIndex() == 10) {
                                auxiliaryLayout.addView(moduleLayout);
                            } else if (ValueCalculatorController.this.calculator.isODI() && module.getIndex() == 11) {
                                sectionLayout = new LinearLayout(ValueCalculatorController.this.activity);
                                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                                TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());
                                sectionLayout.addView(titleView.getView());

                                sectionLayout.addView(moduleLayout);

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());
                                sectionLayout.addView(annotationView.getView());
                            } else if (ValueCalculatorController.this.calculator.isODI() && (module.getIndex() == 4 || module.getIndex() == 5 || module.getIndex() == 6 || module.getIndex() == 7 || module.getIndex() == 8)) {
                                // ODI modules 4 to 8 are not added to any tab
                            } else if (ValueCalculatorController.this.calculator.isCRT() && module.getIndex() == 4) {
                                LinearLayout layout = ValueCalculatorController.this.activity.getTab(moduleCount).container;

                                AnnotationView annotationView = new AnnotationView(ValueCalculatorController.this.activity, module.getAnnotation());

                                summaryRenderer.addView2(layout, annotationView.getView());
                            } else {
                                // CRT modules go to their own tab and all others to the first tab.
                                // A CRT module with an info block skips the separate title, since
                                // its info row already shows one.
                                LinearLayout layout = ValueCalculatorController.this.activity.getTab(ValueCalculatorController.this.calculator.isCRT() ? moduleCount : 0).container;

                                if (!ValueCalculatorController.this.calculator.isCRT() || !module.hasInfo()) {
                                    TitleView titleView = new TitleView(ValueCalculatorController.this.activity, module.getTitle());

                                    summaryRenderer.addView2(layout, titleView.getView());
                                }

                                summaryRenderer.addView2(layout, moduleLayout);
                            }

                            // Counted for every module, dropped ones included, so it stays equal
                            // to the module's position and thus to its CRT tab index.
                            ++moduleCount;
                        }

                        // Assembles the summary for the calculator type and queues it for the last
                        // tab. The Lubricants path checks for missing blocks. The Helix, Profit
                        // and ODI paths use sectionLayout or auxiliaryLayout directly, so they
                        // need the modules that create them.
                        if (ValueCalculatorController.this.calculator.isLubricants()) {
                            RelativeLayout summaryLayout = (RelativeLayout) inflater.inflate(R.layout.vc_summary_template1, null);

                            LinearLayout tableLayout = (LinearLayout) summaryLayout.findViewById(R.id.summaryTableLayout);

                            if (auxiliaryLayout != null) {
                                tableLayout.addView(auxiliaryLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            }

                            if (sectionLayout != null) {
                                tableLayout.addView(sectionLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            }

                            summaryRenderer.addView2(getContentLayout(), summaryLayout);
                        } else if (ValueCalculatorController.this.calculator.isCommercialFuels()) {
                            LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.vc_summary_template2, null);

                            if (sectionLayout != null) {
                                summaryLayout.addView(sectionLayout);
                            }

                            summaryRenderer.addView2(getContentLayout(), summaryLayout);
                        } else if (ValueCalculatorController.this.calculator.isCRT()) {
                            LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.vc_summary_template3, null);

                            summaryRenderer.insertView(getContentLayout(), summaryLayout);
                        } else if (ValueCalculatorController.this.calculator.isHelixTopUp()) {
                            // Child 1 of sectionLayout is the module table. Every table child
                            // after the first becomes a SliderRow stored as the row's tag, where
                            // updateHelixBars finds it again.
                            TableLayout sectionTableLayout = (TableLayout) sectionLayout.getChildAt(1);

                            for (int i = 1; i < sectionTableLayout.getChildCount(); ++i) {
                                View rowLayout = sectionTableLayout.getChildAt(i);
                                LinearLayout cellsLayout = (LinearLayout) rowLayout.findViewById(R.id.cellsLayout);

                                System.out.println(i + ": " + cellsLayout.getChildAt(0));

                                SliderRow sliderRow = new SliderRow(rowLayout);
                                rowLayout.setTag(sliderRow);
                            }

                            summaryRenderer.addView2(getContentLayout(), sectionLayout);
                        } else if (ValueCalculatorController.this.calculator.isProfit()) {
                            LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.vc_summary_template4, null);
                            summaryLayout.addView(auxiliaryLayout);
                            summaryLayout.addView(sectionLayout);

                            summaryRenderer.addView2(getContentLayout(), summaryLayout);
                        } else if (ValueCalculatorController.this.calculator.isODI()) {
                            LinearLayout summaryLayout = (LinearLayout) inflater.inflate(R.layout.vc_summary_template5, null);
                            summaryLayout.addView(auxiliaryLayout);
                            summaryLayout.addView(sectionLayout);

                            summaryRenderer.addView2(getContentLayout(), summaryLayout);
                        }
                    }

                    // Sent after the build, so RefreshHandler finds every cell and queued view in
                    // place.
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        } else {
            this.activity.finish();
        }
    }

    /**
     * quitSafely, available from API 18, lets messages that are already due finish; older versions
     * use quit.
     */
    public final void quitThread() {
        if (Build.VERSION.SDK_INT >= 18) {
            this.handlerThread.quitSafely();
        } else {
            this.handlerThread.quit();
        }
    }

    /**
     * Summary views are queued into this container, so setTextById and updateSummary search the
     * last tab.
     */
    private LinearLayout getContentLayout() {
        return this.activity.getLastTab().container;
    }

    /**
     * Empty text counts as 0. Other text must be a valid double, or Double.parseDouble throws
     * NumberFormatException; null throws on length().
     */
    private static double parseDouble(String str) {
        return str.length() == 0 ? 0 : Double.parseDouble(str);
    }

    /**
     * Handles the single message sent after the build, and does nothing if the activity is
     * finishing or, from API 17, destroyed.
     */
    @SuppressLint("HandlerLeak")
    private final class RefreshHandler extends Handler {
        private RefreshHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            boolean activityIsDestroyed = Build.VERSION.SDK_INT >= 17 && ValueCalculatorController.this.activity.isDestroyed();

            if ((ValueCalculatorController.this.activity != null) && !ValueCalculatorController.this.activity.isFinishing() && !activityIsDestroyed) {
                // Flushes queued views first, since loading and updateSummary look up summary
                // views by id in the last tab.
                ValueCalculatorController.this.summaryRenderer.flushViews();

                // Setting saved texts fires each cell's TextWatcher, which stores typed numbers in
                // values and sets hasChanges. Without a folder, every editable cell becomes
                // read-only.
                if (ValueCalculatorController.this.activity.getFolder() != null) {
                    loadFolder(ValueCalculatorController.this.activity.getFolder());
                } else {
                    ValueCalculatorController.this.disableEditingAll();
                }

                // Recalculates after loading so formulas see the restored inputs, then calls the
                // onDataLoaded hook.
                ValueCalculatorController.this.recalculate();
                onDataLoaded();
            }
        }
    }

    /**
     * Turns a Helix table row into a horizontal bar. It detaches the unit label and the first
     * cell's input and empties the cells area. It then adds a bar of two weighted views, followed
     * by the unit label and the input.
     */
    private static class SliderRow {
        private final MGTextView unitView;
        private View row;
        private MGEditText input;
        private final View barLeft;
        private final View barRight;

        public SliderRow(View row) {
            this.row = row;

            this.unitView = (MGTextView) row.findViewById(R.id.unitTextView);
            ((RelativeLayout) this.unitView.getParent()).removeView(this.unitView);

            // Relies on addCell's layout, in which the first cell holds the edit text as its first
            // child.
            LinearLayout cellsLayout = (LinearLayout) row.findViewById(R.id.cellsLayout);
            LinearLayout inputCell = (LinearLayout) cellsLayout.getChildAt(0);
            this.input = (MGEditText) inputCell.getChildAt(0);
            inputCell.removeView(this.input);

            cellsLayout.removeAllViews();

            LinearLayout bar = new LinearLayout(row.getContext());
            // With a weight sum of 1, the two views split the bar by their weights. The left view
            // is yellow and 20 dp high; the right one has no background.
            bar.setWeightSum(1f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1f;
            params.setMargins(0, (int) DeviceInfo.dpToPx(row.getContext(), 10), 0, (int) DeviceInfo.dpToPx(row.getContext(), 10));
            bar.setLayoutParams(params);

            this.barLeft = new View(row.getContext());
            this.barLeft.setBackgroundColor(row.getContext().getResources().getColor(R.color.yellow_grey_fbce07));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.height = (int) DeviceInfo.dpToPx(row.getContext(), 20);
            this.barLeft.setLayoutParams(layoutParams);

            this.barRight = new View(row.getContext());
            this.barRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.input.setBackground(null);
            this.input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.unitView.setPadding((int) DeviceInfo.dpToPx(row.getContext(), 20), 0, 0, 0);

            cellsLayout.addView(bar);

            bar.addView(this.barLeft);
            bar.addView(this.barRight);

            cellsLayout.addView(this.unitView);
            cellsLayout.addView(this.input);
        }

        /**
         * Left weight is 1 - ratio and right weight is ratio. Ratio 0.25 gives the yellow part
         * three quarters of the bar; ratio 1 leaves it empty.
         */
        public final void setRatio(float ratio) {
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) this.barLeft.getLayoutParams();
            leftParams.weight = 1f - ratio;

            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) this.barRight.getLayoutParams();
            rightParams.weight = ratio;
        }
    }

    /**
     * Registers a cell as a formula or, when its value parses as a number, as a constant in
     * values, then inflates its view and wires input handling. Every cell goes into cellViews, but
     * only editable ones into editTexts.
     */
    private void addCell(final ValueCalculatorActivity.ModuleKey key, ValueCalculatorColumn column, LinearLayout rowCells) {
        if (FormulaUtil.isFormula(column.getValue())) {
            formulas.put(key.getDebugName(), FormulaUtil.normalizeFormula(column.getValue(), key.getModuleNumber()));
        } else {
            double value = column.getValueAsDouble();
            // Non-numeric text, such as a product name, is not stored, so references to this cell
            // fall back to the view's text in recalculate.
            if (!Double.isNaN(value)) values.put(key.getDebugName(), value);
        }

        LinearLayout cellLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.vc_row_cell, null);
        final MGEditText editText = (MGEditText) cellLayout.findViewById(com.google.android.gms.R.id.text);
        editText.setTag(key);

        // Numbers are shown formatted; anything else, formula text included, is shown verbatim
        // until recalculate overwrites it.
        double value = column.getValueAsDouble();
        if (Double.isNaN(value)) {
            editText.setText(column.getValue());
        } else {
            editText.setText(NumberFormatter.format(value));
        }

        // Hidden columns stay registered, so formulas can still reference them.
        cellLayout.setVisibility(column.isVisible() ? View.VISIBLE : View.GONE);

        editText.addTextChangedListener(new TextWatcher() {
            // Set before each change when the text is exactly "0" and the change only inserts
            // (count 0), so the cell can drop that placeholder zero.
            boolean wasZero;

            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
                if (s.toString().equalsIgnoreCase("0") && count == 0) {
                    wasZero = true;
                } else {
                    wasZero = false;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Normalises leading zeros: empty text becomes "0", and "05" becomes "5". Typing 7
            // before a lone "0" gives "70", which becomes "7". Each setText re-enters this
            // watcher, and the nested pass reaches the last branch and stores the number.
            public void afterTextChanged(Editable editableText) {
                if (editableText.length() == 0) {
                    editText.setText("0");
                    editText.setSelection(1);
                } else if (editableText.length() > 1 && editableText.toString().startsWith("0") && Character.isDigit(editableText.charAt(1))) {
                    editText.setText(editableText.toString().replaceFirst("0", ""));
                    editText.setSelection(1);
                } else if (wasZero && !editableText.toString().startsWith("0")) {
                    editText.setText(editableText.toString().replaceFirst("0", ""));
                    editText.setSelection(1);
                } else {
                    // Only parsable numbers set outside a recalculation update values and mark the
                    // cell as changed; other text leaves the previous value in place.
                    double value = NumberFormatter.parseNumber(String.valueOf(editableText));
                    if (!Double.isNaN(value) && !recalculating) {
                        values.put(key.getDebugName(), value);
                        hasChanges = true;
                        changedCells.add(key);
                    }
                }
            }
        });

        if (column.isReadOnly()) {
            editText.setEnabled(false);
        } else {
            // The input type depends only on the initial text. A number gets a decimal keypad,
            // with DecimalDigitsKeyListener added after any existing filters; anything else gets
            // plain text without suggestions.
            if (!Double.isNaN(NumberFormatter.parseNumber(String.valueOf(editText.getText())))) {
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                List<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
                filters.add(new DecimalDigitsKeyListener());
                editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // Done recalculates; returning false leaves the action unconsumed for default
            // handling.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ValueCalculatorController.this.recalculate();
                    }
                    return false;
                }
            });
            // A back press recalculates only after a stored edit, and not during a recalculation.
            editText.setBackPressedListener(new MGEditText.BackPressedListener() {
                @Override
                public void onBackPressed() {
                    if (ValueCalculatorController.this.hasChanges && !ValueCalculatorController.this.recalculating) {
                        ValueCalculatorController.this.recalculate();
                    }
                }
            });
            // Read-only cells are left out, so saveState and the loaders never touch them.
            editTexts.put(key.getQualifiedKey(), editText);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        cellLayout.setLayoutParams(layoutParams);
        rowCells.addView(cellLayout);

        cellViews.put(key.getDebugName(), editText);
    }

    /**
     * Copies text rather than a number. It removes every "=", looks up the trimmed key and returns
     * that view's text, so "=Module2!T3" yields row 3's title; an unknown key yields "".
     */
    private String resolveCellText(final String formula) {
        String key = formula.replace("=", "");

        CellView view;

        if (cellViews.get(key.trim()) != null) {
            view = cellViews.get(key.trim());
        } else {
            return "";
        }
        return view.getTextCell();
    }

    /**
     * Pass one turns each formula into a plain expression by inlining references, evaluates it and
     * stores the result in values. Pass two writes results to the views with recalculating set,
     * then refreshes the summary. Formulas must not reference themselves, directly or through
     * others, or inlining never ends.
     */
    public final void recalculate() {
        hasChanges = false;

        ExpressionEvaluator evaluator = new ExpressionEvaluator();

        for (final String formulaField : formulas.keySet()) {
            String formula = formulas.get(formulaField);

            if (formula != null) {
                // Matches references such as "Module3!B12" or "Module2!ER3": a module prefix, one
                // or two capitals and a row number. Header keys such as "Module3!TB" carry no row
                // number and are not matched.
                Pattern pattern = Pattern.compile("(Module[0-9]+!)[A-Z][A-Z]?[0-9]+");

                Matcher matcher = pattern.matcher("");
                boolean hasMatch = true;

                // Replace each cell reference with its nested formula or current value
                while (hasMatch) {
                    // Rescans from the start after each substitution, because the text has changed
                    // and an inlined formula may bring new references.
                    matcher.reset(formula);
                    hasMatch = matcher.find();

                    if (hasMatch) {
                        String key = matcher.group();

                        // An unknown reference abandons the whole formula, and its key gets NaN
                        // below.
                        if (!cellViews.containsKey(key) && !values.containsKey(key)) {
                            if (AppConfig.debugMode) {
                                System.out.println("Field not found '" + key + "'");
                                Log.w("ValueCalculatorUI", "Field not found " + key);
                            }

                            formula = null;
                            break;
                        }

                        String value;

                        // A referenced formula is inlined in parentheses; otherwise a stored
                        // number or the view's text is used. With A1 holding 5 and C1 the formula
                        // Module1!A1*2, the formula Module1!C1+1 expands to (5.0*2)+1. So the
                        // order in which formulas are visited does not matter.
                        if (formulas.containsKey(key)) {
                            value = "(" + formulas.get(key).substring(1).trim() + ")";
                        } else if (values.containsKey(key)) {
                            value = String.valueOf(values.get(key));
                        } else {
                            CellView editText = cellViews.get(key);
                            value = String.valueOf(editText.getTextCell());
                        }

                        int start = matcher.start();
                        int end = matcher.end();

                        String firstPart = formula.substring(0, start);
                        String lastPart = formula.substring(end);

                        formula = firstPart + value + lastPart;
                    }
                }
            } else {
                formula = "";
            }

            if (formula == null) {
                values.put(formulaField, Double.NaN);
                continue;
            }

            // Drops the formula's leading character before evaluation.
            formula = formula.substring(1).trim();

            double result;
            // The static cache is keyed by the fully expanded expression, so identical input
            // numbers reuse an earlier result across all controller instances.
            if (CACHED_RESULTS.containsKey(formula)) {
                result = CACHED_RESULTS.get(formula);
            } else {
                try {
                    result = evaluator.evaluate(formula).getValue();
                    CACHED_RESULTS.put(formula, result);
                } catch (Throwable e) {
                    result = Double.NEGATIVE_INFINITY;
                }
            }

            // Title keys never keep a number; their displayed text comes from resolveCellText
            // instead.
            if (formulaField.contains("!T")) {
                result = Double.NEGATIVE_INFINITY;
            }

            values.put(formulaField, result);
        }

        // Writing to edit texts fires their TextWatchers; this flag keeps those writes out of
        // values, hasChanges and changedCells.
        recalculating = true;

        for (String formulaField : formulas.keySet()) {
            double result = getCellValue(formulaField);

            if (formulaField.equalsIgnoreCase("Module2!A1")) {
                System.out.println("DD6 " + result + " " + NumberFormatter.format(result));
            }

            CellView view = cellViews.get(formulaField);

            // Title and single-reference formulas show the referenced cell's text. Otherwise
            // negative infinity shows as the infinity sign and any other result as a formatted
            // number.
            if (FormulaUtil.isTitleFormula(formulas.get(formulaField))) {
                view.setTextCell(resolveCellText(formulas.get(formulaField)));
            } else if (FormulaUtil.isOneReferenceFormulaType(formulas.get(formulaField))) {
                view.setTextCell(resolveCellText(formulas.get(formulaField)));
            } else if (result == Double.NEGATIVE_INFINITY) {
                view.setTextCell(DecimalFormatSymbols.getInstance().getInfinity());
            } else {
                view.setTextCell(NumberFormatter.format(result));
            }
        }

        recalculating = false;

        updateSummary();
    }

    /**
     * Writes {"rows": {section: {cellKey: value}}} for editable non-info cells and drop-downs, and
     * {"modules": {moduleId: {"info": {...}}}} for info cells. ODI calculators also get an
     * options.selected flag per module. Numbers come from values as strings such as "12.0", and a
     * missing or NaN value falls back to the cell's text.
     */
    public final void saveState(JSONObject jsonData) {
        JSONObject rowsJson = new JSONObject();

        try {
            jsonData.put("rows", rowsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (final MGEditText editText : editTexts.values()) {
            ValueCalculatorActivity.ModuleKey key = (ValueCalculatorActivity.ModuleKey) editText.getTag();
            try {
                String moduleId = String.valueOf(key.getSection());
                String cellId = key.getKey();

                if (!key.isInfoSection()) {
                    if (!rowsJson.has(moduleId)) {
                        rowsJson.put(moduleId, new JSONObject());
                    }

                    if (values.containsKey(key.getDebugName())) {
                        if (!Double.isNaN(values.get(key.getDebugName()))) {
                            rowsJson.getJSONObject(moduleId).put(cellId, String.valueOf(values.get(key.getDebugName())));
                        } else {
                            rowsJson.getJSONObject(moduleId).put(cellId, String.valueOf(editText.getText()));
                        }
                    } else {
                        rowsJson.getJSONObject(moduleId).put(cellId, String.valueOf(editText.getText()));
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        for (final MGDropDownView dropDown : dropDowns.values()) {
            ValueCalculatorActivity.ModuleKey key = (ValueCalculatorActivity.ModuleKey) dropDown.getTag();
            try {
                String moduleId = String.valueOf(key.getSection());
                String cellId = key.getKey();

                if (!rowsJson.has(moduleId)) {
                    rowsJson.put(moduleId, new JSONObject());
                }

                rowsJson.getJSONObject(moduleId).put(cellId, dropDown.getSelectedItemPosition());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // Created together with the "modules" entry, so jsonData is expected to arrive without
        // one.
        JSONObject modulesJson = null;

        for (final MGEditText editText : editTexts.values()) {
            ValueCalculatorActivity.ModuleKey key = (ValueCalculatorActivity.ModuleKey) editText.getTag();
            try {
                if (key.isInfoSection()) {
                    String cellId = key.getKey();
                    // Drops the key's last character, the "I" appended when the info cells were
                    // built, so "BI" is saved as "B"; loadFolder appends it again.
                    cellId = cellId.substring(0, cellId.length() - 1);

                    if (!jsonData.has("modules")) {
                        modulesJson = new JSONObject();
                        jsonData.put("modules", modulesJson);
                    }

                    JSONObject infoJson = modulesJson.optJSONObject(String.valueOf(key.getModuleId()));

                    if (infoJson == null) {
                        infoJson = new JSONObject();
                        modulesJson.put(String.valueOf(key.getModuleId()), infoJson);
                    }

                    JSONObject rowJson = infoJson.optJSONObject("info");

                    if (rowJson == null) {
                        rowJson = new JSONObject();
                        infoJson.put("info", rowJson);
                    }

                    if (values.containsKey(key.getDebugName())) {
                        rowJson.put(cellId, String.valueOf(values.get(key.getDebugName())));
                    } else {
                        rowJson.put(cellId, String.valueOf(editText.getText()));
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // Marks the module at position selectedScenario + 5, counting from 1, as selected and
        // every other module as not selected; loadFolder reads this back as i - 5.
        if (calculator.isODI()) {
            int i = 1;
            for (ValueCalculatorModule module : calculator.getValueCalculatorModules()) {
                try {
                    if (!jsonData.has("modules")) {
                        modulesJson = new JSONObject();
                        jsonData.put("modules", modulesJson);
                    }

                    JSONObject rowJson = modulesJson.optJSONObject(String.valueOf(module.getId()));
                    if (rowJson == null) {
                        rowJson = new JSONObject();
                        modulesJson.put(String.valueOf(module.getId()), rowJson);
                    }

                    JSONObject optionsJson = new JSONObject();
                    rowJson.put("options", optionsJson);
                    optionsJson.put("selected", i - 5 == selectedScenario);

                    ++i;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the view up in the last tab, where the summary lives.
     */
    private void setTextById(int textViewId, CharSequence text) {
        TextView textView = (TextView) getContentLayout().findViewById(textViewId);
        textView.setText(text);
    }

    /**
     * Empty hooks for subclasses. The loaders pass the looked-up currency, unit type or ODI choice
     * even when it is null and the field kept its old value.
     */
    protected void onDataLoaded() {

    }

    protected void onCurrencyChanged(VCCurrency currency) {

    }

    protected void onUnitTypeChanged(VCUnit.Type type) {

    }

    protected void onDistanceTimeChanged(VCUnit.ODIDistanceTime dt) {

    }

    protected void onVolumeChanged(VCUnit.ODIVolume volume) {

    }

    /**
     * Does nothing until the last tab has children. ODI calculators get volume and distance units,
     * the rest currency and unit type, both with the flag true.
     */
    public final void refreshUnits() {
        if (getContentLayout().getChildCount() == 0) return;

        synchronized (unitViews) {
            for (ValueCalculatorRow row : unitViews.keySet()) {
                MGTextView unitTextView = unitViews.get(row);
                if (!calculator.isODI()) {
                    unitTextView.setText(row.getUnit(currency, unitType, true));
                } else {
                    unitTextView.setText(row.getODIUnit(currency, odiVolume, odiDistanceTime, true));
                }
            }
        }
    }

    /**
     * Missing keys read as NaN and are logged only in debug mode.
     */
    final double getCellValue(String key) {
        if (!values.containsKey(key) && AppConfig.debugMode) {
            Log.w("ValueCalculator", "Missing value for cell " + key);
        }

        return values.containsKey(key) ? values.get(key) : Double.NaN;
    }

    /**
     * The width is in pixels and truncated to int; an infinite width casts to Integer.MAX_VALUE
     * and NaN to 0.
     */
    private void setBarWidth(int id, double width) {
        View view = getContentLayout().findViewById(id);
        view.getLayoutParams().width = (int) width;
        view.invalidate();
    }

    public final boolean hasNoCells() {
        return cellViews.isEmpty();
    }

    /**
     * Returns before the summary is in the last tab or before any cell exists. Otherwise one
     * branch per calculator type fills the summary from fixed cell keys.
     */
    public final void updateSummary() {
        if (getContentLayout().getChildCount() == 0) return;
        if (hasNoCells()) return;

        if (calculator.isLubricants()) {
            setTextById(R.id.titleTextView, "");

            // Lists module 2's column A and B texts per row, skipping empty ones and joining the
            // rest with " / ", for example "P1 / P2".
            ValueCalculatorModule module = calculator.getModuleByNumber(2);

            if (module != null) {
                StringBuilder currentProducts = new StringBuilder();
                StringBuilder proposedProducts = new StringBuilder();

                ValueCalculatorRow[] rows = module.getRows();

                for (ValueCalculatorRow row : rows) {
                    int rowNumber = row.getIndex();

                    String currentProduct = cellViews.get("Module2!A" + rowNumber).getTextCell();
                    if (!TextUtils.isEmpty(currentProduct)) {
                        if (currentProducts.length() > 0) {
                            currentProducts.append(" / ");
                        }
                        currentProducts.append(currentProduct);
                    }

                    String proposedProduct = cellViews.get("Module2!B" + rowNumber).getTextCell();
                    if (!TextUtils.isEmpty(proposedProduct)) {
                        if (proposedProducts.length() > 0) {
                            proposedProducts.append(" / ");
                        }
                        proposedProducts.append(proposedProduct);
                    }
                }

                setTextById(R.id.currentBarLeft, currentProducts.toString());
                setTextById(R.id.proposedBarLeft, proposedProducts.toString());
            }

            // Savings use abbreviated formatting. The percentage and period use String.format with
            // two decimals in the default locale.
            setTextById(R.id.currentBarRight, currency.getSymbol() + " " + NumberFormatter.format(getCellValue("Module10!A2")));
            setTextById(R.id.proposedBarRight, currency.getSymbol() + " " + NumberFormatter.format(getCellValue("Module10!B2")));
            String value = NumberFormatter.formatAbbreviated(getCellValue("Module10!C2"));
            setTextById(R.id.savingsTextView, currency.getSymbol() + " " + value);

            setTextById(R.id.benefitsTextView, String.format("%.2f", getCellValue("Module10!D1")) + "%");
            setTextById(R.id.periodTextView, String.format("%.2f", getCellValue("Module10!B3")) + " months");

            // Proposed bar length is 900 dp in pixels times B2 / A2, so B2 750 and A2 1000 give
            // 675 dp.
            setBarWidth(R.id.proposedBar,
                    DeviceInfo.dpToPx(ValueCalculatorController.this.activity, 900) *
                      getCellValue("Module10!B2") / getCellValue("Module10!A2"));
        } else if (calculator.isCommercialFuels()) {
            // These read the views' already formatted text, not values.
            setTextById(R.id.maintainceTitle, currency.getSymbol() + " " + cellViews.get("Module8!A1").getTextCell() + "");
            setTextById(R.id.consumptionTitle, currency.getSymbol() + " " + cellViews.get("Module8!A2").getTextCell() + "");
            setTextById(R.id.refuellingTitle, currency.getSymbol() + " " + cellViews.get("Module8!A3").getTextCell() + "");
            setTextById(R.id.finesTitle, currency.getSymbol() + " " + cellViews.get("Module8!A4").getTextCell() + "");
            setTextById(R.id.reductionTitle, NumberFormatter.format(getCellValue("Module9!A2")) + "%");
            setTextById(R.id.dotsTextViewMiddle, currency.getSymbol() + " " + cellViews.get("Module8!A5").getTextCell());

            double value1 = getCellValue("Module9!A4");
            double value2 = getCellValue("Module9!B4");
            double value3 = getCellValue("Module9!C4");
            double value4 = getCellValue("Module9!D4");

            // Each bar is scaled against the largest of the four values, in raw pixels: 100, 200,
            // 400 and 50 give 162, 325, 650 and 81.
            double maxWidth = 650d;
            double total = Math.max(Math.max(value1, value2), Math.max(value3, value4));

            setTextById(R.id.barValue1, currency.getSymbol() + " " + NumberFormatter.format(value1));
            setTextById(R.id.barValue2, currency.getSymbol() + " " + NumberFormatter.format(value2));
            setTextById(R.id.barValue3, currency.getSymbol() + " " + NumberFormatter.format(value3));
            setTextById(R.id.barValue4, currency.getSymbol() + " " + NumberFormatter.format(value4));

            setBarWidth(R.id.bar1, maxWidth * value1 / total);
            setBarWidth(R.id.bar2, maxWidth * value2 / total);
            setBarWidth(R.id.bar3, maxWidth * value3 / total);
            setBarWidth(R.id.bar4, maxWidth * value4 / total);
        } else if (calculator.isCRT()) {
            // Fills six gauges from Module5 rows: circles for rows 1, 2, 4 and 5, each with its
            // own start and end angles, and bars for rows 3 and 6.
            int color1;
            int color2;

            LinearLayout layout = getContentLayout();

            VCCircleSummary fuelSpent = (VCCircleSummary) layout.findViewById(R.id.fuelSpent);
            updateCircleSummary(fuelSpent, 1, 180, 180);

            VCCircleSummary vatRefunded = (VCCircleSummary) layout.findViewById(R.id.vatRefunded);
            updateCircleSummary(vatRefunded, 2, 90, 360);

            VCBarSummary tollTaxFees = (VCBarSummary) layout.findViewById(R.id.tollTaxFees);
            updateBarSummary(tollTaxFees, 3);

            VCCircleSummary fuelSpent2 = (VCCircleSummary) layout.findViewById(R.id.fuelSaveDiesel);
            updateCircleSummary(fuelSpent2, 4, 180, 180);

            VCCircleSummary vatRefunded2 = (VCCircleSummary) layout.findViewById(R.id.fuelSavePartner);
            updateCircleSummary(vatRefunded2, 5, 90, 360);

            VCBarSummary totalSpent = (VCBarSummary) layout.findViewById(R.id.totalSpent);
            updateBarSummary(totalSpent, 6);

            MGTextView percentageTitle = (MGTextView) layout.findViewById(R.id.savingsPercentageTitle);
            MGTextView percentage = (MGTextView) layout.findViewById(R.id.savingsPercentageValue);

            // Green when Module5!D7 is zero or more; NaN fails the comparison and shows red.
            double percentageValue = getCellValue("Module5!D7");

            percentage.setText(NumberFormatter.format(percentageValue) + "%");

            color1 = activity.getResources().getColor(R.color.green_008443);
            color2 = activity.getResources().getColor(R.color.red_dd1d21);

            percentageTitle.setTextColor(percentageValue >= 0 ? color1 : color2);
            percentage.setTextColor(percentageValue >= 0 ? color1 : color2);
        } else if (calculator.isHelixTopUp()) {
            updateHelixBars();
        } else if (calculator.isProfit()) {
            updateProfitGraph();
        } else if (calculator.isODI()) {
            // On every summary update, rebuilds the scenario adapter from module 5's first-row
            // title list, attaches ScenarioSpinnerListener and restores selectedScenario. Titles
            // come from module 5's labels A to D.
            Spinner scenariosDropdown = (Spinner) getContentLayout().findViewById(R.id.scenariosDropdown);

            MGTextView detailsOne = (MGTextView) getContentLayout().findViewById(R.id.detailsOne);
            MGTextView detailsTwo = (MGTextView) getContentLayout().findViewById(R.id.detailTwo);
            MGTextView detailsThree = (MGTextView) getContentLayout().findViewById(R.id.detailsThree);
            MGTextView detailsFour = (MGTextView) getContentLayout().findViewById(R.id.detailsFour);

            ArrayAdapter<?> dataAdapter =
                    new ArrayAdapter<>(scenariosDropdown.getContext(), R.layout.simple_spinner_item,
                            calculator.getModuleByNumber(5).getRows()[0].getTitleDropDown());
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            scenariosDropdown.setAdapter(dataAdapter);
            scenariosDropdown.setOnItemSelectedListener(new ScenarioSpinnerListener(this, detailsOne, detailsTwo, detailsThree, detailsFour));
            scenariosDropdown.setSelection(selectedScenario);

            MGTextView titleOne = (MGTextView) getContentLayout().findViewById(R.id.titleOne);
            MGTextView titleTwo = (MGTextView) getContentLayout().findViewById(R.id.titleTwo);
            MGTextView titleThree = (MGTextView) getContentLayout().findViewById(R.id.titleThree);
            MGTextView titleFour = (MGTextView) getContentLayout().findViewById(R.id.titleFour);

            MGTextView titleTextView = (MGTextView) getContentLayout().findViewById(R.id.titleTextView);

            titleOne.setText(calculator.getModuleByNumber(5).getLabel(COLUMN_LETTERS[0]));
            titleTwo.setText(calculator.getModuleByNumber(5).getLabel(COLUMN_LETTERS[1]));
            titleThree.setText(calculator.getModuleByNumber(5).getLabel(COLUMN_LETTERS[2]));
            titleFour.setText(calculator.getModuleByNumber(5).getLabel(COLUMN_LETTERS[3]));
            titleTextView.setText(activity.getString(R.string.estimated_fuel_emissions_savings));
        }
    }

    /**
     * The sweep split is value1 / (value1 + value2) * rightEnd, so 30 and 90 with rightEnd 180
     * give 45; a zero sum splits it in half. Difference and unit texts are green when zero,
     * positive or NaN, red when negative.
     */
    private void updateCircleSummary(VCCircleSummary summary, int row, float leftStart, float rightEnd) {
        summary.titleView.setText(cellViews.get("Module5!T" + row).getTextCell());
        double value1 = getCellValue("Module5!A" + row);
        double value2 = getCellValue("Module5!B" + row);
        double value3 = getCellValue("Module5!C" + row);
        double value4 = getCellValue("Module5!D" + row);

        double sum = value1 + value2;
        float leftEnd = sum == 0 ? rightEnd / 2 : (float) (value1 / sum * rightEnd);
        summary.speedMeter.setAngles(leftStart, leftEnd, rightEnd);
        summary.speedMeter.startAnimation(new VCSpeedMeter.SweepAnimation(summary.speedMeter));

        ValueCalculatorRow rowO = calculator.getModuleByNumber(5).getRowByNumber(row - 1);
        String units = rowO.getUnit(currency, unitType, false);

        summary.competitorValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value1));
        summary.shellValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value2));
        summary.differenceValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value3));
        summary.unitValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value4));

        int color1 = activity.getResources().getColor(R.color.green_008443);
        int color2 = activity.getResources().getColor(R.color.red_dd1d21);

        summary.differenceValueView.setTextColor(value3 >= 0 || Double.isNaN(value3) ? color1 : color2);
        summary.unitValueView.setTextColor(value4 >= 0 || Double.isNaN(value4) ? color1 : color2);
    }

    /**
     * Reads the same values and colours as the circle version, but shows the first two as a bar
     * with a grow animation.
     */
    private void updateBarSummary(VCBarSummary summary, int row) {
        summary.titleView.setText(cellViews.get("Module5!T" + row).getTextCell());

        double value1 = getCellValue("Module5!A" + row);
        double value2 = getCellValue("Module5!B" + row);
        double value3 = getCellValue("Module5!C" + row);
        double value4 = getCellValue("Module5!D" + row);

        summary.bar.setFirstValue(value1);
        summary.bar.setSecondValue(value2);
        summary.bar.startAnimation(new VCBar.GrowAnimation(summary.bar));

        ValueCalculatorRow rowO = calculator.getModuleByNumber(5).getRowByNumber(row - 1);
        String units = rowO.getUnit(currency, unitType, false);

        summary.competitorValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value1));
        summary.shellValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value2));
        summary.differenceValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value3));
        summary.unitValueView.setText(units + " " + NumberFormatter.formatAbbreviated(value4));

        int color1 = activity.getResources().getColor(R.color.green_008443);
        int color2 = activity.getResources().getColor(R.color.red_dd1d21);

        summary.differenceValueView.setTextColor(value3 >= 0 || Double.isNaN(value3) ? color1 : color2);
        summary.unitValueView.setTextColor(value4 >= 0 || Double.isNaN(value4) ? color1 : color2);
    }

    /**
     * Scales every slider against the largest Helix input, so values 20 and 80 give ratios 0.25
     * and 1. Starting from Double.MIN_VALUE keeps the divisor positive, so all-zero values give
     * ratio 0. Any exception, such as sectionLayout never having been built, is printed and the
     * bars stay as they were.
     */
    private void updateHelixBars() {
        try {
            List<SliderRow> rows = new ArrayList<>();

            TableLayout tableLayout = (TableLayout) this.sectionLayout.getChildAt(1);
            for (int i = 1; i < tableLayout.getChildCount(); ++i) {
                rows.add((SliderRow) tableLayout.getChildAt(i).getTag());
            }

            double maxValue = Double.MIN_VALUE;

            for (SliderRow row : rows) {
                ValueCalculatorActivity.ModuleKey key = (ValueCalculatorActivity.ModuleKey) row.input.getTag();
                maxValue = Math.max(maxValue, getCellValue(key.getDebugName()));
            }

            for (SliderRow row : rows) {
                ValueCalculatorActivity.ModuleKey key = (ValueCalculatorActivity.ModuleKey) row.input.getTag();
                float ratio = (float) (getCellValue(key.getDebugName()) / maxValue);
                row.setRatio(ratio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pie legend from module 6 rows, each slice being column D divided by Module7!A3. D
     * values 30, 0 and 70 with a total of 100 give 0.3 and 0.7, and the zero row is skipped. A
     * single negative row clears the legend, which hides the graph.
     */
    private void updateProfitGraph() {
        float percent = (float) getCellValue("Module4!A1");
        float total = (float) getCellValue("Module7!A3");
        float totalCosts = (float) getCellValue("Module7!B3");

        VCCircleWithLegend graph = (VCCircleWithLegend) getContentLayout().findViewById(R.id.graphWithLegend);

        List<VCCircleWithLegend.LegendItem> legendItems = new ArrayList<>();

        int rowCount = calculator.getModuleByNumber(6).getRows().length;
        for (int i = 1; i <= rowCount; ++i) {
            VCCircleWithLegend.LegendItem item = new VCCircleWithLegend.LegendItem();

            float value = (float) getCellValue("Module6!D" + i);

            String itemTitle = cellViews.get("Module6!T" + i).getTextCell();

            int textViewPosition = cellViews.get("Module6!T" + i).getSelectedIndex();

            if (value > 0) { //We Exclude the entire dataset if any row has a negative value
                item.fraction = value / total;
                // A title is used only when its drop-down index is not 0 and its text is
                // non-empty; otherwise the "unknown" string is shown.
                item.label = textViewPosition != 0 && !itemTitle.isEmpty() ? itemTitle : ValueCalculatorController.this.activity.getString(R.string.unknown);

                legendItems.add(item);
            } else if (value < 0) {
                legendItems.clear();
                break;
            }
        }

        MGTextView percentLabel = (MGTextView) getContentLayout().findViewById(R.id.percentTitle);
        MGTextView totalCostsLabel = (MGTextView) getContentLayout().findViewById(R.id.graphTotal);
        MGTextView totalLabel = (MGTextView) getContentLayout().findViewById(R.id.percentTotal);

        percentLabel.setText(cellViews.get("Module4!T1").getTextCell());
        totalLabel.setText(NumberFormatter.format(percent) + "%");
        totalCostsLabel.setText(currency.getSymbol() + " " + NumberFormatter.format(totalCosts));

        if (legendItems.size() > 0) {
            graph.setVisibility(View.VISIBLE);

            // A RuntimeException from setItems is logged and otherwise ignored.
            try {
                graph.setItems(legendItems);
            } catch (RuntimeException re) {
                Log.d("Orlen", "The data doesn't sum 100%");
            }
        } else {
            graph.setVisibility(View.GONE);
        }
    }

    public final boolean hasChanges() {
        return this.hasChanges;
    }

    /**
     * Reads data without a "rows" section: "currency" and "unittype" keys, an "info" object of
     * module ids to letter values, and any other key as a row id whose letters go to
     * "<key>.<letter>". Row values are set verbatim; info values are reformatted when they parse
     * as numbers. A non-object value under any other key throws JSONException.
     */
    private void loadFromJson(JSONObject data) throws JSONException {
        if (data != null) {
            Iterator<String> it = data.keys();

            while (it.hasNext()) {
                String k = it.next();
                if (k.equalsIgnoreCase("currency")) {
                    // Applies the currency only when the symbol is known, but passes the lookup
                    // result, possibly null, to the hook.
                    VCCurrency currency = VCCurrencyRepository.getBySymbol(data.getString("currency"));
                    if (currency != null) {
                        this.currency = currency;
                    }
                    onCurrencyChanged(currency);
                } else if (k.equalsIgnoreCase("unittype")) {
                    VCUnit.Type unitType = VCUnit.Type.fromLabel(data.getString("unittype"));
                    if (unitType != null) {
                        this.unitType = unitType;
                    }
                    onUnitTypeChanged(unitType);
                } else if (k.equalsIgnoreCase("info")) {
                    JSONObject row = data.getJSONObject("info");
                    Iterator it2 = row.keys();

                    while (it2.hasNext()) {
                        String k2 = (String) it2.next();
                        JSONObject row2 = row.getJSONObject(k2);

                        for (String letter : COLUMN_LETTERS) {
                            if (row2.has(letter)) {
                                MGEditText editText = editTexts.get("info." + k2 + "." + letter + "I");

                                if (editText != null) {
                                    String value = row2.getString(letter);

                                    try {
                                        editText.setText(NumberFormatter.format(Double.parseDouble(value)));
                                    } catch (NumberFormatException nfe) {
                                        editText.setText(value);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    JSONObject row = data.getJSONObject(k);

                    for (String letter : COLUMN_LETTERS) {
                        if (row.has(letter)) {
                            MGEditText editText = editTexts.get(k + "." + letter);

                            if (editText != null) {
                                editText.setText(row.getString(letter));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the saved document for this folder and calculator; without a document nothing changes.
     * Data with a "rows" section is read here and anything else by loadFromJson. A JSONException
     * becomes a RuntimeException, and keys are handled in JSONObject iteration order.
     */
    public final void loadFolder(Folder folder) {
        FolderPublicDocument doc = FolderPublicDocumentDao.findFolderPublicDocument(folder, calculator.getDocument());
        JSONObject jsonData;

        if (doc != null) {
            try {
                JSONObject m;

                jsonData = doc.getDataJSONObject();

                if (((jsonData != null) && jsonData.has("rows"))) {
                    if (jsonData != null) {
                        Iterator it = jsonData.keys();

                        while (it.hasNext()) {
                            String k = (String) it.next();
                            if (k.equalsIgnoreCase("currency")) {
                                VCCurrency currency = VCCurrencyRepository.getBySymbol(jsonData.getString("currency"));
                                if (currency != null) {
                                    this.currency = currency;
                                }

                                onCurrencyChanged(currency);
                            } else if (k.equalsIgnoreCase("unittype")) {
                                VCUnit.Type unitType = VCUnit.Type.fromLabel(jsonData.getString("unittype"));
                                if (unitType != null) {
                                    this.unitType = unitType;
                                }

                                onUnitTypeChanged(unitType);
                            } else if (k.equalsIgnoreCase("custom_distance_time_odi")) {
                                VCUnit.ODIDistanceTime odiDistanceTime = VCUnit.ODIDistanceTime.fromLabel(jsonData.getString("custom_distance_time_odi"));
                                if (odiDistanceTime != null) {
                                    this.odiDistanceTime = odiDistanceTime;
                                }

                                onDistanceTimeChanged(odiDistanceTime);
                            } else if (k.equalsIgnoreCase("custom_volume_odi")) {
                                VCUnit.ODIVolume odiVolume = VCUnit.ODIVolume.fromLabel(jsonData.getString("custom_volume_odi"));
                                if (odiVolume != null) {
                                    this.odiVolume = odiVolume;
                                }

                                onVolumeChanged(odiVolume);
                            } else if (k.equalsIgnoreCase("modules")) {
                                JSONObject row = jsonData.getJSONObject("modules");
                                // i counts module positions from 1, as saveState does, so a
                                // selected flag at position 5 restores scenario 0.
                                int i = 1;

                                for (ValueCalculatorModule module : calculator.getValueCalculatorModules()) {
                                    String moduleId = String.valueOf(module.getId());

                                    if (row.has(moduleId)) {
                                        if (row.getJSONObject(moduleId).has("info")) {
                                            JSONObject row2 = row.getJSONObject(moduleId).getJSONObject("info");

                                            Iterator it2 = row2.keys();

                                            while (it2.hasNext()) {
                                                String k2 = (String) it2.next();

                                                String value = row2.getString(k2);

                                                // Saved info keys are single letters; appending "I"
                                                // gives the edit text key, and numeric text is
                                                // reformatted.
                                                MGEditText editText = editTexts.get("info." + moduleId + "." + k2 + "I");

                                                if (editText != null) {
                                                    try {
                                                        editText.setText(NumberFormatter.format(Double.parseDouble(value)));
                                                    } catch (NumberFormatException nfe) {
                                                        editText.setText(value);
                                                    }
                                                }
                                            }
                                        }

                                        if (calculator.isODI() && (row.getJSONObject(moduleId).has("options"))) {
                                            if (row.getJSONObject(moduleId).getJSONObject("options").getBoolean("selected")) {
                                                selectedScenario = i - 5;
                                            }
                                        }
                                    }

                                    ++i;
                                }
                            } else if (k.equalsIgnoreCase("rows")) {
                                for (final Iterator rowIt = jsonData.getJSONObject("rows").keys(); rowIt.hasNext(); ) {
                                    String rowId = (String) rowIt.next();

                                    m = jsonData.getJSONObject("rows").getJSONObject(rowId);

                                    for (final String column : COLUMN_LETTERS) {
                                        // Totals are saved under "<letter>T", as their cells are keyed.
                                        final String letter = "total".equals(rowId) ? column + "T" : column;
                                        if (m.has(letter)) {
                                            MGEditText editText = editTexts.get(rowId + "." + letter);

                                            if (editText != null) {
                                                try {
                                                    editText.setText(NumberFormatter.format(Double.parseDouble(m.getString(letter))));
                                                } catch (NumberFormatException nfe) {
                                                    editText.setText(m.getString(letter));
                                                }
                                            }
                                        }
                                    }

                                    // Restoring the position fires UnitSpinnerListener, which
                                    // posts a recalculate; a row saved with "T" must still have a
                                    // drop-down here.
                                    if ((m.has("T"))) {
                                        MGDropDownView dropDown = dropDowns.get(rowId + ".T");
                                        dropDown.setSelection(m.getInt("T"));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    loadFromJson(jsonData);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Read-only cells were already disabled in addCell, so after this no cell accepts input.
     */
    public final void disableEditingAll() {
        for (MGEditText editText : editTexts.values()) {
            editText.setEnabled(false);
        }
    }
}
