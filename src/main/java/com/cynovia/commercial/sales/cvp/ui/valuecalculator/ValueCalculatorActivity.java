/*
 * Displays one value calculator document and lets the user change its unit, ODI and currency
 * choices, optionally saving them back to a folder. start passes the document id and an optional
 * folder id. setUpContent reads them, binds the spinners to a ValueCalculatorController, and keeps
 * the controls disabled until the controller's onDataLoaded callback syncs the spinners and
 * enables them. Spinner listeners push choices into the controller, and its change callbacks push
 * values back into the spinners; createTabs and selectTab manage the tab strip, saveValues stores
 * choices as JSON on the folder link, and onDestroy stops the controller's thread.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCUnit;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculator;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorModule;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorActivity extends AbstractActivity {
    public ValueCalculatorActivity() {
    }

    /**
     * One entry per tab title, built by createTabs. It is null until then, which is why
     * selectPlatform and the clean-up step check for null, while selectTab and getTab assume it is
     * set.
     */
    CalculatorTab[] tabs;
    /**
     * Loading overlay with the spinning image; it is hidden at the end of onDataLoaded.
     */
    View progressLayout;
    private UserSettings userSettings5;
    private MGButton saveButton;
    private MGButton cancelButton;
    MGTextView emptyTextView;
    Spinner currencySpinner;
    Spinner unitSpinner;
    Spinner odiDistanceTimeSpinner;
    Spinner odiVolumeSpinner;
    /**
     * Folder the document was opened from. setUpContent clears it when the document has no live
     * link to that folder, which puts the screen in read-only mode with no save button.
     */
    private Folder folder;
    private RelativeLayout rootLayout;
    private ValueCalculator valueCalculator;
    /**
     * Created in setUpContent and used by the spinner listeners and by selectTab, saveValues and
     * onDestroy, so none of them may run before setUpContent.
     */
    ValueCalculatorController controller;
    // Set before a programmatic currency selection so the next selection callback is skipped
    boolean ignoreCurrencySelection;

    /**
     * Opens the screen for a document. The folder id is added only for a non-null folder, and
     * setUpContent reads its absence as -1, meaning no folder.
     */
    public static void start(Context context, PublicDocumentVersion document, Folder folder) {
        Intent intent = new Intent(context, ValueCalculatorActivity.class);
        intent.putExtra("DocumentId", document.getId());

        if (folder != null) {
            intent.putExtra("FolderId", folder.getId());
        }

        context.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        int folderId;
        Intent intent;
        PublicDocumentVersion document;
        FolderPublicDocument folderPublicDocument;
        setContentView(R.layout.vc_activity);
        this.userSettings5 = UserSettingsRepo.get();
        super.setUpHeader(this.userSettings5, 0, false, false, R.color.yellow_grey_fbce07);
        AnalyticsTracker.trackScreen(R.string.track_value_calculator);

        this.rootLayout = (RelativeLayout) ValueCalculatorActivity.this.findViewById(R.id.root);
        this.emptyTextView = (MGTextView) ValueCalculatorActivity.this.findViewById(R.id.tvEmptyValueCalculator);
        this.saveButton = (MGButton) ValueCalculatorActivity.this.findViewById(R.id.saveDoneButton);
        this.cancelButton = (MGButton) ValueCalculatorActivity.this.findViewById(R.id.cancelButton);
        this.unitSpinner = (Spinner) ValueCalculatorActivity.this.findViewById(R.id.metricDropDown);
        this.odiDistanceTimeSpinner = (Spinner) ValueCalculatorActivity.this.findViewById(R.id.odiDistanceTimeDropDown);
        this.odiVolumeSpinner = (Spinner) ValueCalculatorActivity.this.findViewById(R.id.odiVolumeDropDown);
        this.currencySpinner = (Spinner) ValueCalculatorActivity.this.findViewById(R.id.currencyDropDown);
        this.progressLayout = ValueCalculatorActivity.this.findViewById(R.id.progressLayout);
        Animation animation = AnimationUtils.loadAnimation(ValueCalculatorActivity.this, R.anim.my_progress_indeterminate);
        // A repeat count of -1 is Animation.INFINITE, so the progress image spins until
        // progressLayout is hidden.
        animation.setRepeatCount(-1);
        ImageView progressBar = (ImageView) ValueCalculatorActivity.this.findViewById(R.id.progressBar);
        progressBar.startAnimation(animation);
        intent = ValueCalculatorActivity.this.getIntent();

        // -1 marks a launch without a folder, in which case no folder lookup is made.
        folderId = intent.getIntExtra("FolderId", -1);
        this.folder = folderId != -1 ? FolderDao.getFolderById(folderId) : null;

        // Unit type choice: the selected item is copied into the controller and the units are
        // refreshed. Null items are ignored, so the controller keeps its previous type.
        this.unitSpinner.setAdapter(new UnitTypeAdapter(this));
        this.unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VCUnit.Type unitType = (VCUnit.Type) ValueCalculatorActivity.this.unitSpinner.getAdapter().getItem(position);

                if (unitType != null) {
                    ValueCalculatorActivity.this.controller.unitType = unitType;
                    ValueCalculatorActivity.this.controller.refreshUnits();
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The ODI distance/time and volume spinners follow the same pattern as the unit spinner,
        // each setting its own controller field before calling refreshUnits.
        this.odiDistanceTimeSpinner.setAdapter(new DistanceTimeAdapter(ValueCalculatorActivity.this));
        this.odiDistanceTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VCUnit.ODIDistanceTime odiDistanceTime = (VCUnit.ODIDistanceTime) ValueCalculatorActivity.this.odiDistanceTimeSpinner.getAdapter().getItem(position);

                if (odiDistanceTime != null) {
                    ValueCalculatorActivity.this.controller.odiDistanceTime = odiDistanceTime;
                    ValueCalculatorActivity.this.controller.refreshUnits();
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.odiVolumeSpinner.setAdapter(new VolumeAdapter(ValueCalculatorActivity.this));
        this.odiVolumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VCUnit.ODIVolume odiVolume = (VCUnit.ODIVolume) ValueCalculatorActivity.this.odiVolumeSpinner.getAdapter().getItem(position);

                if (odiVolume != null) {
                    ValueCalculatorActivity.this.controller.odiVolume = odiVolume;
                    ValueCalculatorActivity.this.controller.refreshUnits();
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.currencySpinner.setAdapter(new CurrencyAdapter(ValueCalculatorActivity.this));
        this.currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onDataLoaded and onCurrencyChanged set this flag before a programmatic
                // selection. That one callback then does not write the currency back into the
                // controller or run updateSummary and refreshUnits again.
                if (!ValueCalculatorActivity.this.ignoreCurrencySelection) {
                    VCCurrency currency = (VCCurrency) ValueCalculatorActivity.this.currencySpinner.getAdapter().getItem(position);

                    if (currency != null) {
                        ValueCalculatorController controller = ValueCalculatorActivity.this.controller;
                        controller.currency = currency;
                        controller.updateSummary();
                        controller.refreshUnits();
                    }
                }

                // Cleared after every callback, whether skipped or not, so only a single
                // programmatic selection is swallowed and the next user choice is applied.
                ValueCalculatorActivity.this.ignoreCurrencySelection = false;
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
        document = PublicDocumentVersionDao.getById(
                intent.getIntExtra("DocumentId", -1));
        folderPublicDocument = FolderPublicDocumentDao.findFolderPublicDocument(
                ValueCalculatorActivity.this.folder, document);

        // With no folder link, or a deleted one, the folder is dropped. The screen then opens in
        // read-only mode and nothing is saved.
        if ((folderPublicDocument == null) || (folderPublicDocument.isDeleted())) {
            this.folder = null;
        }

        // Edit mode: Save stores the values and closes; Cancel asks for confirmation before
        // leaving without saving.
        if (this.folder != null) {
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.

                 @param v The view that was clicked. */
                @Override
                public final void onClick(View v) {
                    ValueCalculatorActivity.this.saveValues();
                    ValueCalculatorActivity.this.finish();
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.

                 @param v The view that was clicked. */
                @Override
                public final void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ValueCalculatorActivity.this);
                    b.setTitle(R.string.app_name);
                    b.setMessage(R.string.leave_without_saving);
                    // Not cancelable, so the dialog closes only through Yes, which finishes the
                    // activity, or No, whose null listener just dismisses it.
                    b.setCancelable(false);
                    b.setNegativeButton(R.string.no_upper, null);
                    b.setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
                        /**
                         * This method will be invoked when a button in the dialog is clicked.

                         @param di
                         * The dialog that received the click.
                         @param ai
                         * The button that was clicked (e.g.
                         * {@link DialogInterface#BUTTON1}) or the position of the item clicked.*/
                        @Override
                        public final void onClick(DialogInterface di, int ai) {
                            ValueCalculatorActivity.this.finish();
                        }
                    });
                    b.show();
                }
            });
        } else {
            // Read-only mode: the save button is removed and Cancel is relabelled Close, which
            // finishes at once with no prompt.
            this.saveButton.setVisibility(View.GONE);
            this.cancelButton.setText(R.string.close);
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.

                 @param v The view that was clicked. */
                @Override
                public final void onClick(View v) {
                    ValueCalculatorActivity.this.finish();
                }
            });
        }

        // Loads the calculator model behind the document. The controller below is built on this
        // same instance, and saveValues later reads its document to look up the folder link.
        this.valueCalculator = document.dbGetValueCalculator();
        ((MGTextView) ValueCalculatorActivity.this.findViewById(R.id.titleTextView)).setText(
                document.getTitle().toUpperCase());

        try {
            ValueCalculator valueCalculator = ValueCalculatorActivity.this.valueCalculator;
            ValueCalculatorActivity activity1 = ValueCalculatorActivity.this;
            boolean enabled = false;
            // Disables the save button, the spinners and any existing tab buttons while the
            // controller loads its data; onDataLoaded re-enables them.
            selectPlatform(enabled);

            // #clean up
            if (tabs != null) {
                // Clears any tab containers left from an earlier setup before a new controller
                // fills them. On a first run tabs is still null and this is skipped.
                for (ValueCalculatorActivity.CalculatorTab tab : tabs) {
                    tab.container.removeAllViews();
                }
            }

            // The controller's callbacks are overridden here to keep the spinners in sync with its
            // state. Its constructor can throw JSONException, which is rethrown unchecked below.
            controller = new ValueCalculatorController(activity1, valueCalculator) {

                /**
                 * Called when the data has been loaded.
                 */
                @Override
                protected final void onDataLoaded() {
                    int i;

                    // With no cells to show, the scroll view is replaced by the empty message and
                    // the second tab's button is disabled, which requires at least two tabs.
                    if (ValueCalculatorActivity.this.controller.hasNoCells()) {
                        ValueCalculatorActivity.this.findViewById(R.id.scrollView1).setVisibility(
                                View.GONE);
                        ValueCalculatorActivity.this.emptyTextView.setVisibility(View.VISIBLE);
                        ValueCalculatorActivity.this.tabs[1].button.setEnabled(false);
                    }

                    // Each loop scans all positions without breaking and compares by reference.
                    // Setting the unit here fires the unit listener, which writes the same type
                    // back and refreshes the units.
                    for (i = 0; i < ValueCalculatorActivity.this.unitSpinner.getAdapter()
                            .getCount(); ++i) {

                        if (ValueCalculatorActivity.this.unitSpinner.getAdapter()
                                .getItem(i) == ValueCalculatorActivity.this.controller.unitType) {

                            ValueCalculatorActivity.this.unitSpinner.setSelection(i);
                        }
                    }

                    for (i = 0; i < ValueCalculatorActivity.this.currencySpinner.getAdapter()
                            .getCount(); ++i) {

                        if (ValueCalculatorActivity.this.currencySpinner.getAdapter()
                                .getItem(i) == ValueCalculatorActivity.this.controller.currency) {

                            // The skip flag is set only if the position will actually change,
                            // because reselecting the current position produces no selection
                            // callback that would clear it.
                            ValueCalculatorActivity.this.ignoreCurrencySelection =
                                    ValueCalculatorActivity.this.currencySpinner.getSelectedItemPosition() != i;
                            ValueCalculatorActivity.this.currencySpinner.setSelection(i);
                        }
                    }

                    // Loading is done: the controls and tab buttons are enabled and the overlay is
                    // hidden.
                    ValueCalculatorActivity.this.selectPlatform(true);
                    ValueCalculatorActivity.this.progressLayout.setVisibility(View.GONE);
                }

                /**
                 * Called when currency has changed.

                 @param currency New currency. */
                @Override
                protected final void onCurrencyChanged(VCCurrency currency) {
                    // Compares with equals rather than by reference, unlike onDataLoaded, and
                    // checks every position.
                    int i = 0;
                    if (i < ValueCalculatorActivity.this.currencySpinner.getCount()) {

                        do {

                            if (((VCCurrency) ValueCalculatorActivity.this.currencySpinner.getItemAtPosition(
                                    i)).equals(currency)) {

                                final int index = i;
                                // The flag is set right away, while the selection itself is posted
                                // to the UI thread with runOnUiThread. The listener then skips
                                // that one callback.
                                ValueCalculatorActivity.this.ignoreCurrencySelection =
                                        ValueCalculatorActivity.this.currencySpinner.getSelectedItemPosition() != index;

                                ValueCalculatorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ValueCalculatorActivity.this.currencySpinner.setSelection(
                                                index);
                                    }
                                });
                            }

                            ++i;
                        } while (i < ValueCalculatorActivity.this.currencySpinner.getCount());
                    }
                }

                /**
                 * Called when Unit type has changed.

                 @param value New Unit Type. */
                @Override
                protected final void onUnitTypeChanged(VCUnit.Type value) {
                    // Selects each position whose item is the same instance as value, so with
                    // duplicates the last match wins. If the position changes, the unit listener
                    // fires and calls refreshUnits.
                    for (int i = 0; i < ValueCalculatorActivity.this.unitSpinner.getCount(); i++) {
                        if (ValueCalculatorActivity.this.unitSpinner.getItemAtPosition(i) == value) {

                            ValueCalculatorActivity.this.unitSpinner.setSelection(i);
                        }
                    }
                }

                /**
                 * Called when ODI Volume has changed.

                 @param value New ODI Volume Type. */
                @Override
                protected final void onVolumeChanged(VCUnit.ODIVolume value) {
                    // Same lookup as onUnitTypeChanged, applied to the volume spinner.
                    for (int i = 0; i < ValueCalculatorActivity.this.odiVolumeSpinner.getCount(); i++) {
                        if (ValueCalculatorActivity.this.odiVolumeSpinner.getItemAtPosition(i) == value) {

                            ValueCalculatorActivity.this.odiVolumeSpinner.setSelection(i);
                        }
                    }
                }

                /**
                 * Called when Distance & Time has changed.

                 @param value New Distance & Time Type. */
                @Override
                protected final void onDistanceTimeChanged(VCUnit.ODIDistanceTime value) {
                    for (int i = 0; i < ValueCalculatorActivity.this.odiDistanceTimeSpinner.getCount(); i++) {
                        if (ValueCalculatorActivity.this.odiDistanceTimeSpinner.getItemAtPosition(
                                i) == value) {

                            ValueCalculatorActivity.this.odiDistanceTimeSpinner.setSelection(i);
                        }
                    }
                }
            };
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Shows the first tab. createTabs must already have created tabs at this point, or
        // selectTab fails on the null array.
        this.selectTab(0);

        // Per-type layout: CRT keeps the currency spinner's space but hides it, ODI swaps the unit
        // spinner for the two ODI spinners, and Profit removes the unit spinner and zeroes the
        // currency spinner's margins. These visibilities also decide which fields saveValues
        // writes.
        if (this.valueCalculator.isCRT()) {
            this.currencySpinner.setVisibility(View.INVISIBLE);
        }

        if (this.valueCalculator.isODI()) {
            this.unitSpinner.setVisibility(View.GONE);
            this.odiVolumeSpinner.setVisibility(View.VISIBLE);
            this.odiDistanceTimeSpinner.setVisibility(View.VISIBLE);
        }

        if (this.valueCalculator.isProfit()) {
            ((RelativeLayout.LayoutParams) this.currencySpinner.getLayoutParams()).setMargins(0, 0, 0, 0);
            this.unitSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the controller's thread. The controller is set in setUpContent, so this assumes
        // setUpContent ran.
        this.controller.quitThread();
    }

    /**
     * Builds one tab per title: a vertical container added to componentsLayout, plus a title
     * button and a divider image added to rootLayout, recorded together as a CalculatorTab. Only
     * the first container starts visible, and every button starts disabled until
     * selectPlatform(true).
     */
    public final void createTabs(String[] tabTitleIds) {
        int i;
        this.tabs = new ValueCalculatorActivity.CalculatorTab[tabTitleIds.length];

        LinearLayout componentsLayout = (LinearLayout) ValueCalculatorActivity.this.findViewById(
                R.id.componentsLayout);

        for (i = 0; i < tabTitleIds.length; ++i) {
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);

            if (i == 0) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

            // Container ids start at 1 and button ids at 100; for example, three titles give
            // containers 1, 2, 3 and buttons 100, 101, 102.
            container.setId(i + 1);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            componentsLayout.addView(container, new LinearLayout.LayoutParams(-1, -2));
            MGButton button = new MGButton(this);
            button.setFontFamily("Heavy");
            button.setTextSizeLevel(24);
            button.setBackground(null);
            // The tag holds the tab index that the click listener passes to selectTab.
            button.setTag(i);
            button.setText(tabTitleIds[i]);
            button.setTextColorRes(R.color.purple_641964);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomDots);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Each later button is laid out right of the previous tab's button, so tabs[i - 1]
            // must already be stored (done at the end of each iteration) with its button id set.
            // For example, button 101 sits right of button 100.
            if (i != 0) {
                System.out.println("button " + i + ", right of " + ValueCalculatorActivity.this.tabs[i - 1].button.getId());
                layoutParams.addRule(RelativeLayout.RIGHT_OF, ValueCalculatorActivity.this.tabs[i - 1].button.getId());
                button.setPadding((int) DeviceInfo.dpToPx(this, 10), 0, 0,
                        (int) DeviceInfo.dpToPx(this, 10));
            } else {
                button.setPadding(0, 0, 0,
                        (int) DeviceInfo.dpToPx(this, 10));
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.bottomDots);
            }

            button.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.

                 @param v The view that was clicked. */
                @Override
                public final void onClick(View v) {
                    ValueCalculatorActivity.this.selectTab(((Integer) v.getTag()).intValue());
                }
            });
            // Set before the divider rules below and before the next iteration reads it for
            // RIGHT_OF.
            button.setId(i + 100);
            ValueCalculatorActivity.this.rootLayout.addView(button, layoutParams);
            ImageView divider = new ImageView(ValueCalculatorActivity.this);
            divider.setPadding(0, (int) DeviceInfo.dpToPx(ValueCalculatorActivity.this, 10), 0, 0);
            divider.setImageResource(R.drawable.vc_divider_tab_selected_customer_summary);
            divider.setScaleType(ImageView.ScaleType.FIT_XY);
            // The divider spans exactly its button's width by aligning its left and right edges to
            // the button id.
            layoutParams = new RelativeLayout.LayoutParams(-1, -2);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, button.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, button.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomDots);
            ValueCalculatorActivity.this.rootLayout.addView(divider, layoutParams);
            ValueCalculatorActivity.this.tabs[i] = new ValueCalculatorActivity.CalculatorTab(
                    container, button, divider);
        }
    }

    /**
     * Shows only the chosen tab's container and divider and colours its button purple, the others
     * grey, then scrolls back to the top. Choosing the last tab refreshes the summary,
     * recalculates only when the controller reports changes, and hides the keyboard.
     */
    public final void selectTab(int selectedTab) {
        int i1;

        for (i1 = 0; i1 < ValueCalculatorActivity.this.tabs.length; ++i1) {
            ValueCalculatorActivity.this.tabs[i1].container.setVisibility(
                    i1 == selectedTab ? View.VISIBLE : View.GONE);
            ValueCalculatorActivity.this.tabs[i1].button.setTextColorRes(
                    i1 == selectedTab ? R.color.purple_641964 : R.color.grey_buttons_grey_d9d9d9);

            ValueCalculatorActivity.this.tabs[i1].divider.setVisibility(
                    i1 == selectedTab ? View.VISIBLE : View.GONE);
        }

        ValueCalculatorActivity.this.findViewById(R.id.scrollView1).setScrollY(0);
        if (selectedTab == tabs.length - 1) {
            controller.updateSummary();

            if (controller.hasChanges()) {
                controller.recalculate();
            }

            KeyboardUtils.hideKeyboard(findViewById(R.id.scrollView1));
        }
    }

    /**
     * tabNumber must be within 0 to tabs.length - 1; no range check is made.
     */
    public final CalculatorTab getTab(int tabNumber) {
        return tabs[tabNumber];
    }

    /**
     * The last tab is the one selectTab treats specially by refreshing the summary.
     */
    public final CalculatorTab getLastTab() {
        return this.tabs[this.tabs.length - 1];
    }

    public final Folder getFolder() {
        return this.folder;
    }

    /**
     * Writes the current spinner choices into a new JSON object and lets the controller add its
     * own state through saveState. The object is then stored on the folder link and persisted
     * through FolderPublicDocumentDao. When no link is found, nothing is saved.
     */
    protected final void saveValues() {
        JSONObject json;
        Folder folder = this.folder;
        ValueCalculator valueCalculator = this.valueCalculator;
        FolderPublicDocument folderPublicDocument = FolderPublicDocumentDao.findFolderPublicDocument(
                folder, valueCalculator.getDocument());

        if (folderPublicDocument != null) {
            json = new JSONObject();

            try {
                // unittype is written only while the unit spinner is visible, so ODI and Profit
                // calculators omit it; the label is stored lower-cased.
                if (this.unitSpinner.getVisibility() == View.VISIBLE) {
                    Object obj = this.unitSpinner.getSelectedItem();
                    json.put("unittype",
                            ((VCUnit.Type) obj).getLabel().toLowerCase());
                }

                // currency is always written, also for CRT, where the spinner is only invisible.
                Object obj = this.currencySpinner.getSelectedItem();
                json.put("currency",
                        ((VCCurrency) obj).getSymbol());

                // ODI values are written only when both ODI spinners are visible, which
                // setUpContent arranges for ODI calculators.
                if ((this.odiDistanceTimeSpinner.getVisibility() == View.VISIBLE) && (this.odiVolumeSpinner.getVisibility() == View.VISIBLE)) {
                    obj = this.odiDistanceTimeSpinner.getSelectedItem();
                    json.put("custom_distance_time_odi",
                            ((VCUnit.ODIDistanceTime) obj).getLabel().toLowerCase());
                    obj = this.odiVolumeSpinner.getSelectedItem();
                    json.put("custom_volume_odi",
                            ((VCUnit.ODIVolume) obj).getLabel().toLowerCase());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            controller.saveState(json);
            folderPublicDocument.setJsonData(json);
            FolderPublicDocumentDao.updateFolderPublicDocument(folderPublicDocument);
        }
    }

    /**
     * Enables or disables all interactive controls together: the save button, all four spinners
     * and, once created, each tab button.
     */
    private void selectPlatform(boolean enable) {
        this.saveButton.setEnabled(enable);
        this.currencySpinner.setEnabled(enable);
        this.unitSpinner.setEnabled(enable);
        this.odiDistanceTimeSpinner.setEnabled(enable);
        this.odiVolumeSpinner.setEnabled(enable);

        if (this.tabs != null) {

            for (ValueCalculatorActivity.CalculatorTab tabs : this.tabs) {
                tabs.setButtonEnabled(enable);
            }
        }
    }

    /**
     * Holds the three views of one tab. The constructor disables the button, so new tabs stay
     * inactive until selectPlatform(true).
     */
    public static final class CalculatorTab {
        public final LinearLayout container;
        public final MGButton button;
        public final ImageView divider;

        public CalculatorTab(LinearLayout container, MGButton button, ImageView divider) {
            super();
            this.container = container;
            this.button = button;
            this.divider = divider;
            this.setButtonEnabled(false);
        }

        public final void setButtonEnabled(boolean enabled) {
            this.button.setEnabled(enabled);
        }
    }

    /**
     * Identifies one value in a calculator module by section, key and index, with the module
     * supplying its id and number.
     */
    public static final class ModuleKey {
        private String section;
        private int index;
        private String key;
        private ValueCalculatorModule module;

        public ModuleKey(ValueCalculatorModule module, String section, int index, String key) {
            this.section = section;
            this.index = index;
            this.key = key;
            this.module = module;
        }

        /**
         * Info keys are qualified by module id, other keys only by section. For example, section
         * info, module id 7 and key rate give info.7.rate, while section costs gives costs.rate. A
         * null non-info section yields null.rate through string concatenation.
         */
        public final String getQualifiedKey() {
            return this.isInfoSection() ? "info." + String.valueOf(this.module.getId()) + '.' + this.key : this.section + '.' + this.key;
        }

        /**
         * Matches info in any letter case and returns false for a null section.
         */
        public final boolean isInfoSection() {
            return (this.section != null) && (this.section.equalsIgnoreCase("info"));
        }

        public final String getSection() {
            return this.section;
        }

        public final String getKey() {
            return this.key;
        }

        /**
         * Joins module number, key and index; for example, number 2, key rate and index 0 give
         * Module2!rate0.
         */
        public final String getDebugName() {
            return "Module" + this.module.getNumber() + '!' + this.key + this.index;
        }

        public final int getModuleId() {
            return this.module.getId();
        }

        public final int getModuleNumber() {
            return this.module.getNumber();
        }

        /**
         * @return A string containing a concise, human-readable description of this object.
         */
        @Override
        public final String toString() {
            // Combines the debug name, qualified key and module id, for example [Module2!rate0,
            // info.7.rate, 7].
            return "[" + this.getDebugName() + ", " + this.getQualifiedKey() + ", " + this.module.getId() + ']';
        }
    }


}
