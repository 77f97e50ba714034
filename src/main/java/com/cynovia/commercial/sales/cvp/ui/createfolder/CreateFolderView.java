/*
 * Drives a sliding panel that either creates a new client folder or edits an existing one, with a
 * form built from the first stored ClientFolderStructure. The constructor inflates the layout,
 * wires the create and back buttons and calls buildFields, which makes one view per field and
 * keeps references to the known text fields and the type spinner. setValues stores the folder
 * being edited (null for a new one) and fills the form. A create tap runs validateInputs, builds a
 * Folder from the form, then either sends it to the server or saves it locally with a pending sync
 * state. The role from the controller decides which fields are read: GC and DISTRIBUTOR use tags
 * and address fields, other roles use the description.
 */
package com.cynovia.commercial.sales.cvp.ui.createfolder;

import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.clientfolder.ClientFolderStructureDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderFieldType;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderStructure;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.folder.FolderParser;
import com.cynovia.commercial.sales.cvp.serviceapi.serializer.FolderSerializer;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderController;
import com.cynovia.commercial.sales.cvp.ui.libraryfilter.LibraryFilterPanel;
import com.cynovia.commercial.sales.cvp.ui.views.MGEditText;
import com.cynovia.commercial.sales.cvp.ui.views.MGSpinnerLayout;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The panel has two modes chosen by the folder field: null means create (POST or local Insert),
 * non-null means edit (PUT or local Update).
 */
public final class CreateFolderView extends SlidingPanel {
    private FolderController controller;
    private LinearLayout mandatoryLayout;
    private LinearLayout optionalLayout;
    /**
     * Holds every view made in buildFields, keyed by its field definition; submit reads the tag
     * spinners from it, setValues fills them, and updateSpinners walks it to chain dependent
     * spinners.
     */
    private Map<ClientFolderField, View> fieldViews = new HashMap<>();

    /**
     * The text fields are set only when the stored structure has a field with the matching name.
     * validateInputs and setValues use accountNumberField for every role, and the GC and
     * DISTRIBUTOR paths use the address fields, so the structure has to contain them.
     */
    private EditText nameField;
    private EditText countryField;
    private EditText opportunityField;
    private EditText streetField;
    private EditText cityField;
    private EditText descriptionField;
    private EditText postalField;
    private EditText accountNumberField;
    private TextView titleLabel;
    Button createButton;
    FolderActivity activity2;
    /**
     * Set by setValues; null while creating. Decides PUT versus POST, the button and title texts,
     * and which folder id the duplicate-name check ignores.
     */
    private Folder folder;
    /**
     * Role read once in the constructor and compared against "GC" and "DISTRIBUTOR" throughout;
     * any other value takes the description-only path.
     */
    private String customerType;
    /**
     * Passed to the spinner adapter; the value comes from the structure's "type" field.
     */
    private boolean typeMandatory;
    /**
     * When true, an empty account number fails validation; when false, only a non-empty value
     * shorter than 5 characters fails.
     */
    private boolean accountNumberMandatory;
    /**
     * Spinner items in spinner order: a null entry at index 0 for no selection, then the distinct
     * types of the "type" field. setValues uses these indexes as spinner positions.
     */
    private FolderType[] folderTypes;
    private Spinner typeSpinner;

    public CreateFolderView(final FolderActivity activity, int closeDirection) {
        super(activity, closeDirection);
        activity2 = activity;
        // Controller and role are read before buildFields and the click handler, which both depend
        // on them.
        controller = activity2.getPresenter();
        customerType = controller.getUserRole();

        contentView = activity.getLayoutInflater().inflate(R.layout.window_create_folder, null);
        createButton = (Button) contentView.findViewById(R.id.createFolderButton);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot send a duplicate request.
                // It is enabled again on a validation failure, in the POST and PUT onFinish, and in
                // hide().
                if (createButton.isEnabled()) {
                    createButton.setEnabled(false);
                    if (validateInputs()) {
                        // When editing, the form values go onto the result of cloneFolder()
                        // instead of being written straight onto this.folder.
                        final Folder folder = CreateFolderView.this.folder != null ? CreateFolderView.this.folder.cloneFolder() : new Folder();
                        folder.setName(nameField.getText().toString().trim());
                        // May be null when the first (empty) spinner entry is selected.
                        folder.setType(selectedFolderType());
                        if (customerType.equals("GC") || customerType.equals("DISTRIBUTOR")) {
                            // Tags are rebuilt from scratch, so a tag spinner with no selection
                            // removes that category's tag from the folder.
                            folder.clearTags();
                            for (Map.Entry<ClientFolderField, View> entry : fieldViews.entrySet()) {
                                // Only fields that are tag spinners contribute tags; each adds at
                                // most one tag.
                                if (entry.getKey().isSpinnerAndTag()) {
                                    Tag tag = ((MGSpinnerLayout) entry.getValue()).getSelectedTag();
                                    if (tag != null) {
                                        folder.addTag(tag);
                                    }
                                }
                            }
                            if (CreateFolderView.this.customerType.equals("GC")) {
                                String opportunityId = CreateFolderView.this.opportunityField.getText().toString();
                                // A blank opportunity is stored as "0"; setValues turns "0" back
                                // into empty text, so "" → "0" → "" round-trips.
                                folder.setOpportunityId(opportunityId.equals("") ? "0" : opportunityId);
                            }
                            // String.valueOf on the Editable copies the current text, so later
                            // edits to the field do not change the folder.
                            folder.setClientStreet(String.valueOf(CreateFolderView.this.streetField.getText()));
                            folder.setClientPostal(String.valueOf(CreateFolderView.this.postalField.getText()));
                            folder.setClientCity(String.valueOf(CreateFolderView.this.cityField.getText()));
                            folder.setClientCountry(String.valueOf(CreateFolderView.this.countryField.getText()));
                            folder.setClientAccountNumber(String.valueOf(CreateFolderView.this.accountNumberField.getText()));
                        } else {
                            folder.setDescription(String.valueOf(descriptionField.getText()));
                            // Type is required only for GC and DISTRIBUTOR in validateInputs, so
                            // other roles fall back to Engagement when nothing is selected.
                            if (folder.getType() == null) {
                                folder.setType(FolderType.Engagement);
                            }
                        }

                        // Edit path: PUT when online, otherwise a local update marked for later
                        // sync.
                        if (CreateFolderView.this.folder != null) {
                            if (ApiRequests.isNetworkAvailable()) {
                                // Seconds since epoch, taken before the request and passed to
                                // updateFolderWithSync with the saved folder.
                                final long timestamp = System.currentTimeMillis() / 1000;
                                // The URL uses the id of the folder being edited, e.g. id 42 gives
                                // "clientFolder/42".
                                ApiRequests.putJson("clientFolder/" + folder.getId(), FolderSerializer.toPutJson(folder), new CvpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, JSONObject json) {
                                        logJSON("onSuccess:\n" + json);

                                        try {
                                            // Merges the server's copy into the edited folder; if
                                            // parsing fails the local values are still saved
                                            // below.
                                            folder.update(FolderParser.parse(json));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        FolderDao.updateFolderWithSync(folder, timestamp);
                                        persistFolder(true, folder);
                                        // The panel closes only on success; on failure it stays
                                        // open and onFinish re-enables the button so the user can
                                        // retry.
                                        hide();
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Runs after success or failure, so the button is usable
                                        // again whatever the outcome.
                                        createButton.setEnabled(true);
                                    }
                                });
                            } else {
                                // A folder with no pending operation is marked Update. One still
                                // pending Insert keeps Insert, because it has never reached the
                                // server and has to be created, not updated, when syncing; one
                                // pending Update stays so.
                                if (folder.getDirtyState() == null) {
                                    // Offline edits are only stored locally; the dirty state is
                                    // what lets a later sync send them.
                                    folder.setDirtyState(SyncOperation.Update);
                                    FolderDao.updateFolder(folder);
                                } else {
                                    FolderDao.updateFolder(folder);
                                }
                                // Same finishing steps as the online edit: highlight and select
                                // the folder, then close.
                                persistFolder(true, folder);
                                hide();
                            }
                        } else if (ApiRequests.isNetworkAvailable()) {
                            // Online create: POST the new folder, then adopt the id the server
                            // assigned.
                            ApiRequests.postJson("clientFolder", FolderSerializer.toPostJson(folder), new CvpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject json) {
                                    logJSON("onSuccess: " + json);

                                    try {
                                        Folder adoptedFolder = FolderParser.parse(json);
                                        folder.updateFields(adoptedFolder);
                                        // updateFields copies the server values, and the id is set
                                        // separately so the lookup below finds the row by the
                                        // server's id.
                                        folder.setId(adoptedFolder.getId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    FolderDao.createFolderWithSync(folder);
                                    // The list panel gets the stored copy read back from the
                                    // database, not the in-memory one.
                                    final Folder persistedFolder = FolderDao.getFolderById(folder.getId());

                                    activity2.getMyListPanel().deferFolderRefresh(persistedFolder);
                                    activity2.getMyListPanel().updateFolderInList(persistedFolder);
                                    hide();
                                }

                                @Override
                                public void onFinish() {
                                    createButton.setEnabled(true);
                                }
                            });
                        } else {
                            // Offline create is marked Insert so a later sync creates it on the
                            // server; the edit path above keeps Insert for the same reason.
                            folder.setDirtyState(SyncOperation.Insert);
                            folder.initFolderDocuments();
                            FolderDao.createFolderWithSync(folder);
                            // Unlike the online create, the offline path only defers a refresh and
                            // does not call updateFolderInList.
                            activity2.getMyListPanel().deferFolderRefresh(folder);
                            hide();
                        }

                    } else {
                        // Validation failed: the panel stays open with the invalid fields in red,
                        // and the button is enabled so the user can correct and retry.
                        createButton.setEnabled(true);
                    }
                    // Runs for every tap that got past the isEnabled check, whether validation
                    // passed or not.
                    KeyboardUtils.hideKeyboard(nameField);
                }
            }

        });

        final ImageButton backButton = (ImageButton) this.contentView.findViewById(R.id.foldBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the back button while pressed and restores it on release or cancel;
                // returning false lets the click listener still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) backButton.setAlpha(0.5f);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    backButton.setAlpha(1f);
                return false;
            }
        });

        this.setContent(contentView);
        titleLabel = (TextView) contentView.findViewById(R.id.createNewFolderLabel);
        createButton = (Button) contentView.findViewById(R.id.createFolderButton);
        mandatoryLayout = (LinearLayout) contentView.findViewById(R.id.linearMandatories);
        optionalLayout = (LinearLayout) contentView.findViewById(R.id.linearNoMandatories);

        // Must run after the two LinearLayouts are found above, because it adds each field view to
        // one of them.
        buildFields(activity);
    }

    /**
     * Passes a tag change down a chain of dependent spinners. It finds the first tag spinner whose
     * filter category equals previousCategoryId, gives it the new tags, then recurses with that
     * spinner's own category id and no tags. Example: a change in category 3 fills the spinner
     * filtered on 3 (own category 7), then the spinner filtered on 7 gets an empty list, and so on
     * until none matches. previousFilterCategoryId is only logged. Only one spinner per level is
     * updated, the first in the HashMap's iteration order.
     */
    public void updateSpinners(int previousCategoryId, int previousFilterCategoryId, Tag... tags) {
        for (Map.Entry<ClientFolderField, View> entry : fieldViews.entrySet()) {
            if (entry.getKey().isSpinnerAndTag() && entry.getKey().getFilterCategoryId() == previousCategoryId) {
                MGSpinnerLayout spinnerLayout = (MGSpinnerLayout) entry.getValue();
                if (AppConfig.debugMode) Log.d("Spinner", "updateSpinners categoryId=" + previousCategoryId + ", filterCategoryId=" + previousFilterCategoryId + " " + Arrays.asList(tags));
                spinnerLayout.setTags(tags);
                updateSpinners(spinnerLayout.getCategory().getId(), spinnerLayout.getFilterCategoryId());
                break;
            }
        }
    }

    /**
     * Builds the form from the stored structure. It sorts the fields by sortId, puts each view in
     * the mandatory or optional section, and records the known named fields. It also builds the
     * folder type list and installs the type spinner adapter.
     */
    private void buildFields(FolderActivity activity) {
        try {
            com.j256.ormlite.dao.Dao<ClientFolderStructure, Integer> dao = ClientFolderStructureDao.getDao();
            List<ClientFolderStructure> all = dao.queryForAll();
            // Only the first stored structure is used, so at least one row must exist.
            ClientFolderStructure clientFolderStructure = all.get(0);
            Collection<ClientFolderField> clientFolderFields = clientFolderStructure.getFolderFields();
            ClientFolderField[] list = clientFolderFields.toArray(new ClientFolderField[clientFolderFields.size()]);
            Arrays.sort(list, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    ClientFolderField field1 = (ClientFolderField) lhs;
                    ClientFolderField field2 = (ClientFolderField) rhs;
                    // Ascending sortId, e.g. fields with 2 and 5 give -3, so sortId 2 is shown
                    // first.
                    return (field1.getSortId() - field2.getSortId());
                }
            });

            for (int i = 0, length = list.length; i < length; i++) {
                Log.d("asd", "ClientFolderField hintText " + list[i].getLabel());
            }

            for (ClientFolderField field : list) {
                // The view kind depends on the field; the casts below expect text fields to be
                // MGEditText and the type field to be a RelativeLayout whose first child is the
                // Spinner.
                View fieldView = ViewHelper.createFieldView(field, this, activity);
                fieldViews.put(field, fieldView);
                if (field.isMandatory()) {
                    mandatoryLayout.addView(fieldView);
                } else {
                    optionalLayout.addView(fieldView);
                }
                if (field.getField().equals("name")) {
                    nameField = (MGEditText) fieldView;
                    nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                            // The keyboard's Next action on the name field moves focus to the
                            // account number field when it exists; otherwise the default handling
                            // runs.
                            if (actionId == EditorInfo.IME_ACTION_NEXT && accountNumberField != null) {
                                accountNumberField.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                } else if (field.getField().equals("type")) {
                    View theView = ((RelativeLayout) fieldView).getChildAt(0);
                    typeSpinner = (Spinner) theView;
                    typeMandatory = field.isMandatory();

                    List<FolderType> foldertTypeList = new ArrayList<>();
                    // The null entry is the "nothing selected" position; validateInputs turns it
                    // into an empty string and treats it as missing for GC and DISTRIBUTOR.
                    foldertTypeList.add(null);
                    for (ClientFolderFieldType clientFolderFieldType : field.getFolderFieldTypes()) {
                        // Duplicate codes are dropped, e.g. codes mapping to A, A, B give [null,
                        // A, B].
                        if(!foldertTypeList.contains(FolderType.fromCode(clientFolderFieldType.getType()))){
                            foldertTypeList.add(FolderType.fromCode(clientFolderFieldType.getType()));
                        }
                    }
                    FolderType[] folderTypesFilter = new FolderType[foldertTypeList.size()];
                    folderTypes = foldertTypeList.toArray(folderTypesFilter);

                } else if (field.getField().equals("accountNumber")) {
                    accountNumberMandatory = field.isMandatory();
                    accountNumberField = (MGEditText) fieldView;
                    // Account number accepts any text, while the opportunity field below takes
                    // digits only.
                    accountNumberField.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                } else if (field.getField().equals("opportunity")) {
                    opportunityField = (MGEditText) fieldView;
                    opportunityField.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                } else if (field.getField().equals("tags")) {

                } else if (field.getField().equals("address")) {
                    streetField = (MGEditText) fieldView;
                } else if (field.getField().equals("city")) {
                    cityField = (MGEditText) fieldView;
                } else if (field.getField().equals("country")) {
                    countryField = (MGEditText) fieldView;
                } else if (field.getField().equals("postal_code")) {
                    postalField = (MGEditText) fieldView;
                } else if (field.getField().equals("description")) {
                    descriptionField = (MGEditText) fieldView;
                }
            }

            // Assumes a "type" field was found; touching the spinner hides the keyboard before the
            // dropdown opens.
            typeSpinner.setOnTouchListener(hideKeyboardListener);
            FolderTypeSpinnerAdapter adapter = new FolderTypeSpinnerAdapter(activity2, folderTypes, typeMandatory);
            typeSpinner.setAdapter(adapter);
        } catch (SQLException e) {
            // A database failure while building the form is rethrown unchecked, so the panel
            // cannot be constructed.
            throw new RuntimeException(e);
        }
    }

    /**
     * With update true the folder is highlighted in the list; otherwise only if a stored row with
     * its id exists. The folder then becomes the controller's selection, with a listener that
     * clears the selection when the library filter changes. Both calls in this file pass true.
     */
    private void persistFolder(boolean update, Folder folder) {
        if (update) {
            activity2.getMyListPanel().highlightFolder(folder);
        } else {
            final Folder folder1 = FolderDao.getFolderById(folder.getId());
            if (folder1 != null) {
                activity2.getMyListPanel().highlightFolder(folder);
            }
        }
        controller.setSelectedFolder(folder);
        controller.setSelectedFolder(folder, new LibraryFilterPanel.OnFilterChangedListener() {
            @Override
            public void onFilterChanged() {
                controller.setSelectedFolder(null, true);
            }
        });
    }

    @Override
    public void hide() {
        // Re-enables the create button so the panel is usable the next time it opens, whatever
        // state the last submit left it in.
        super.hide();
        createButton.setEnabled(true);
    }

    /**
     * Any failure reading or casting the selection yields null, which callers treat as no type
     * selected.
     */
    private FolderType selectedFolderType() {
        try {
            FolderType type = (FolderType) typeSpinner.getSelectedItem();
            return type;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resets the checked fields to grey, then checks opportunity (GC only), account number, name
     * and type in that order. Each failing field turns red, but only the first failure shows an
     * alert, because later checks test inError first. The duplicate-name check shows its own alert
     * and toast regardless. Returns true only when no check failed.
     */
    private boolean validateInputs() {
        boolean inError = false;
        //remove errors on fields.  Put on textColor in case of error
        nameField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        nameField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));

        // The spinner's first child is its displayed row; it can be null before the spinner has
        // laid out.
        MGTextView spinnerText = (MGTextView) typeSpinner.getChildAt(0);
        if (spinnerText != null) {
            spinnerText.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        }

        if (customerType.equals("GC")) {
            opportunityField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
            opportunityField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        }

        accountNumberField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        accountNumberField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));

        String name = nameField.getText() != null ? nameField.getText().toString() : "";
        // A null selection, the index-0 entry, becomes "", which the type check below treats as
        // missing.
        String type = typeSpinner.getSelectedItem() != null ? typeSpinner.getSelectedItem().toString() : "";

        // GC custom account opportunity number validation.
        if (customerType.equals("GC")) {
            try {
                if (opportunityField.getText().length() > 0) {
                    // Non-empty opportunity ids need at least 5 characters: "1234" fails, "12345"
                    // passes; empty is allowed and is saved as "0".
                    if (opportunityField.getText().toString().length() < 5) {
                        DialogUtils.showAlertDialog(R.string.blank_question, R.string.opportunity_id_warning, R.string.ok, activity);
                        opportunityField.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
                        opportunityField.setHintTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
                        inError = true;
                    }
                }
            } catch (NumberFormatException nfe) {
            }
        }

        //checks if account a number is the correct length
        if (accountNumberField.getText().length() > 0) {
            try {
                // Account numbers of 1 to 4 characters fail, e.g. "abc"; 5 or more pass.
                if (accountNumberField.getText().toString().length() < 5) {
                    if (!inError) {
                        DialogUtils.showAlertDialog(R.string.blank_question, R.string.account_number_warning, R.string.ok, activity);
                    }

                    accountNumberField.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
                    accountNumberField.setHintTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
                    inError = true;
                }
            } catch (NumberFormatException nfe) {
            }
        } else if (accountNumberMandatory) {
            if (!inError) {
                DialogUtils.showAlertDialog(R.string.blank_question, R.string.account_number_warning, R.string.ok, activity);
            }

            accountNumberField.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            accountNumberField.setHintTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            inError = true;
        }

        //checks if title is valid
        if (name.trim().length() == 0 || isInError(name.trim())) {
            if (!inError && name.trim().length() == 0) {
                DialogUtils.showAlertDialog(R.string.blank_question, R.string.required_field, R.string.ok, activity);
            }
            nameField.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            nameField.setHintTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            inError = true;
        }

        //checks if folder type is selected
        if (customerType.equals("GC") || customerType.equals("DISTRIBUTOR")) {
            // Folder type is required only for GC and DISTRIBUTOR; other roles get Engagement on
            // submit instead.
            if (type == null || type.trim().length() == 0) {
                if (!inError) {
                    DialogUtils.showAlertDialog(R.string.blank_question, R.string.invalid_value, R.string.ok, activity);
                }
                MGTextView spinnerText2 = (MGTextView) typeSpinner.getChildAt(0);
                if (spinnerText2 != null) {
                    spinnerText2.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
                }
                inError = true;
            }
        }

        return !inError;
    }

    /**
     * Reports a duplicate name: the name matches a stored folder other than the one being edited.
     * -1 from the lookup is treated as no match. Example: editing folder 12 with a name owned by
     * 12 passes, while a name owned by folder 15 fails. On a duplicate it shows a toast and an
     * alert and turns the name field red.
     */
    private boolean isInError(String name) {
        int folderId = FolderDao.getFolderIdByName(name);

        if (folderId != -1 && (folder == null || (folder != null && folder.getId() != folderId))) {
            String sameName = activity2.getResources().getString(R.string.folder_same_name);
            Toast.makeText(activity2, sameName, Toast.LENGTH_LONG).show();
            DialogUtils.showAlertDialog(R.string.blank_question, R.string.folder_same_name, R.string.ok, activity);
            nameField.setHintTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            nameField.setTextColor(ContextCompat.getColor(activity, R.color.red_dd1d21));
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "CreateFolder";
    }

    /**
     * Prepares the form for one use. It resets field colours, stores the folder that decides
     * create or edit mode, and sets the button and title texts. It then selects the folder's type
     * and fills the tag spinners and text fields from it, or clears them for a new folder. It has
     * to run before a submit, because the click handler relies on this.folder.
     */
    public void setValues(Folder folder) {
        nameField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        nameField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        MGTextView spinnerText = (MGTextView) typeSpinner.getChildAt(0);
        if (spinnerText != null) {
            spinnerText.setError(null);
        }

        if (controller.getUserRole().equals("GC")) {
            accountNumberField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
            accountNumberField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
            opportunityField.setTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
            opportunityField.setHintTextColor(ContextCompat.getColor(activity, R.color.grey_itemlist_super_dark_333333));
        } else if (controller.getUserRole().equals("DISTRIBUTOR")) {
            accountNumberField.setError(null);
        }
        this.folder = folder;
        createButton.setText(folder != null ? activity2.getResources().getString(R.string.update_folder_upper) : activity2.getResources().getString(R.string.create_folder_upper));
        titleLabel.setText(folder != null ? activity2.getResources().getString(R.string.update_folder_upper) : activity2.getResources().getString(R.string.create_new_folder_upper));
        nameField.setText(folder != null ? folder.getName() : "");

        // Starting at 0 means a new folder, or one whose type is not in the list, shows the empty
        // entry.
        typeSpinner.setSelection(0);
        if (folder != null) {
            for (int i = 0; i < folderTypes.length; i++) {
                // FolderType values are compared by reference; folderTypes has no duplicates, so
                // at most one position matches.
                if (folderTypes[i] == folder.getType()) {
                    typeSpinner.setSelection(i);
                }
            }
        }

        if (customerType.equals("GC") || customerType.equals("DISTRIBUTOR")) {
            if (AppConfig.debugMode) Log.d("Spinner", "setValues");
            if (folder != null) {
                List<Map.Entry<ClientFolderField, View>> entries = new ArrayList<>();
                for (Map.Entry<ClientFolderField, View> entry : fieldViews.entrySet()) {
                    if (entry.getKey().isSpinnerAndTag()) {
                        entries.add(entry);
                    }
                }

                // Tag spinners are filled in ascending categoryId order, not in HashMap order.
                Collections.sort(entries, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Map.Entry<ClientFolderField, View> entry1 = (Map.Entry<ClientFolderField, View>) lhs;
                        Map.Entry<ClientFolderField, View> entry2 = (Map.Entry<ClientFolderField, View>) rhs;
                        return entry1.getKey().getCategoryId() - entry2.getKey().getCategoryId();
                    }
                });

                for (Map.Entry<ClientFolderField, View> entry : entries) {
                    if (entry.getKey().isSpinnerAndTag()) {
                        MGSpinnerLayout spinnerLayout = (MGSpinnerLayout) entry.getValue();
                        // Picks the folder's tag for this spinner's category; null when the folder
                        // has none.
                        Tag tag = folder.getTag(spinnerLayout.getCategory());
                        spinnerLayout.setSelectedTag(tag);
                        // if there's no category associated to the field we allow the user to choose the tag.
                        spinnerLayout.setSpinnerEnabled(tag != null || spinnerLayout.getFilterCategoryId() == -1);
                        if (AppConfig.debugMode) {
                            Log.d("Spinner", "setValues " + spinnerLayout + " " + tag);
                            Log.d("sam", "" + spinnerLayout);
                        }
                    }
                }
            }

            if (customerType.equals("GC") && folder != null) {
                // The "0" stored for a blank opportunity is shown as empty text.
                opportunityField.setText(folder.getOpportunityId().equals("0") ? "" : String.valueOf(folder.getOpportunityId()));
            }
            // For a new folder every address and account field is cleared to "".
            streetField.setText(folder != null ? folder.getClientStreet() : "");
            postalField.setText(folder != null ? folder.getClientPostal() : "");
            cityField.setText(folder != null ? folder.getClientCity() : "");
            countryField.setText(folder != null ? folder.getClientCountry() : "");
            accountNumberField.setText(folder != null ? folder.getClientAccountNumber() : "");
        } else {
            // Roles other than GC and DISTRIBUTOR edit only the description besides name and type.
            descriptionField.setText(folder != null ? folder.getDescription() : "");
        }
    }

    @Override
    public void onClose() {
        hide();
    }

    // hides the keyboard and clears the focus when the type spinner is touched
    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Nothing happens when no view has focus; returning false below lets the spinner still
            // open its dropdown.
            if (activity2.getCurrentFocus() != null) {
                KeyboardUtils.hideKeyboard(activity2.getCurrentFocus());
                activity2.getCurrentFocus().clearFocus();
            }
            return false;
        }
    };
}
