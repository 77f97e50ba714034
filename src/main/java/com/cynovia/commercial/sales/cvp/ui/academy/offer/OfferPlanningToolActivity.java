/*
 * Shows a block's offer planning tool as a scrolling list of label, sample and editable sections,
 * lets the user fill in the editable rows, and saves or shares the result through the server.
 * setUpContent loads the block named by the "OPT" extra. It picks either the user's saved copy or
 * the block's template, asking first when the template has changed, and showOpts inflates one view
 * per entry while recording each editable row's EditText in editTextsByOpt. uploadTool serialises
 * every entry together with those fields, creates or updates the saved copy on the server, stores
 * the parsed reply locally and then runs a callback. Save uses that callback to close the screen;
 * share uses it to download the generated file and email it.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.offer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.MyOfferPlanningToolDao;
import com.cynovia.commercial.sales.cvp.db.academy.SaleStageDao;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOPTValue;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;
import com.cynovia.commercial.sales.cvp.db.models.academy.OPT;
import com.cynovia.commercial.sales.cvp.db.models.academy.OPTRow;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DacademyFileDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy.MyOfferPlanningToolParser;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.cynovia.commercial.sales.cvp.AppConfig.debugMode;

/**
 * Section and row views are inflated with a null parent and attached afterwards through addView,
 * which is the pattern this lint check flags.
 */
@SuppressLint("InflateParams")
public class OfferPlanningToolActivity extends AbstractActivity {

    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    /**
     * For each type 3 entry id, maps every editable row to its input field; filled while views are
     * built, emptied by clear, and handed whole to OPT.toJson during upload.
     */
    private Map<Integer, Map<OPTRow, EditText>> editTextsByOpt;
    /**
     * Loaded in setUpContent from the id in the "OPT" extra; every later step reads the tool,
     * template and files from it.
     */
    Block block;
    /**
     * Entries currently shown; uploadTool reloads them from the same source before serialising.
     */
    OPT[] opts;
    /**
     * True when opts come from the user's saved copy; when false, a successful upload clears the
     * block's changed-template flag.
     */
    boolean usingMyOpt;
    /**
     * Holds the values of the most recent saved-copy entry passed to addEditableView, and
     * findPlaceHolder searches it to prefill fields.
     */
    private MyOPTValue[] myOptValues;
    private UserSettings userSettings;
    /**
     * Sixty percent of the screen width, for example 1080 px gives 648.0, truncated to 648, passed
     * to the header setup.
     */
    private int panelWidth;

    /**
     * The int is a block id, read back in setUpContent through BlockDao.getById; StartTime is
     * always sent as 0.
     */
    public static void start(Activity context, int myOpt, int tabNumber) {
        Intent intent = new Intent(context, OfferPlanningToolActivity.class);
        intent.putExtra("StartTime", 0L);
        intent.putExtra("OPT", myOpt);
        intent.putExtra("tabNumber", tabNumber);
        context.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.offer_activity);

        panelWidth = (int) (DeviceInfo.getScreenWidth() * 0.6f);

        userSettings = UserSettingsRepo.get();

        // The header gets the same settings and panel width computed above, so both must be ready
        // first.
        super.setUpHeader(userSettings, panelWidth, true, true, R.color.grey_buttons_grey_d9d9d9);

        inflater = this.getLayoutInflater();
        scrollView = (ScrollView) findViewById(R.id.scrollViewOfferPlanning);
        contentLayout = (LinearLayout) findViewById(R.id.linearScrollOfferPlanning);

        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent carried extras; the id comes from the "OPT" key written by
        // start.
        block = BlockDao.getById(extras.getInt("OPT"));
        // Refreshes the block's sale stage so its fields are loaded from the database before use.
        SaleStageDao.refresh(block.getSaleStage());
        // Must exist before any showOpts call, because addEditableView reads and writes it.
        editTextsByOpt = new HashMap<>();

        // Three outcomes: no saved copy shows the template; a saved copy with an unchanged
        // template shows the copy; a changed template asks the user which one to open.
        if (block.getMyOfferPlanningTool() != null) {
            if (debugMode) Log.d("dani", "block.changedOptTemplate() = " + block.changedOptTemplate());
            if (block.changedOptTemplate()) {
                // The dialog cannot be cancelled, so the content stays empty until the user picks
                // a button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.new_version_available);
                builder.setCancelable(false);

                // "No" keeps the user's own saved rows.
                builder.setNegativeButton(R.string.no_upper, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MyOfferPlanningTool myOpt = block.getMyOfferPlanningTool();
                        MyOfferPlanningToolDao.refresh(myOpt);
                        opts = myOpt.getRows();
                        usingMyOpt = true;
                        showOpts();
                        if (debugMode) Log.d("dani", "Showing MY OPT");
                    }
                });

                // "Yes" shows the new template; the saved copy still exists, so a later upload
                // goes through the PUT path and replaces it.
                builder.setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        opts = block.getOfferPlanningTools();
                        usingMyOpt = false;
                        showOpts();
                        if (debugMode) Log.d("dani", "Showing OPT");
                    }
                });

                builder.show();

            } else {
                MyOfferPlanningTool myOpt = block.getMyOfferPlanningTool();
                // The saved copy is refreshed so its rows are loaded before being read.
                MyOfferPlanningToolDao.refresh(myOpt);
                opts = myOpt.getRows();
                showOpts();
                usingMyOpt = true;
                if (debugMode) Log.d("dani", "Showing MY OPT");
            }

        } else {
            opts = block.getOfferPlanningTools();
            usingMyOpt = false;
            showOpts();
            if (debugMode) Log.d("dani", "Showing OPT");
        }

        // Scrolls back to the top 200 ms later, after the inflated sections have been laid out.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 200);


    }

    /**
     * Appends to contentLayout without clearing it, so it is meant to run once per screen.
     */
    final void showOpts() {

        if (debugMode) {
            Log.d("dani", "OFFER PLANNING TOOLS from block: " + block);
            Log.d("dani", "OPT displaying: " + (usingMyOpt ? "MyOPT" : "OPT"));
        }

        for (OPT opt : opts) {
            if (debugMode) Log.d("dani", opt.toString());

            // Type 1 is a plain label and text, type 2 a read-only sample table, type 3 an
            // editable table; any other type adds nothing.
            if (opt.getType() == 1) {

                RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.offer_label, null);

                TextView labelTitle = (TextView) view.findViewById(R.id.textViewOfferLabel);
                labelTitle.setText(opt.getLabel());

                TextView labelText = (TextView) view.findViewById(R.id.textViewOfferText);
                labelText.setText(opt.getText());

                contentLayout.addView(view);

            } else if (opt.getType() == 2) {

                addSampleView(opt);

            } else if (opt.getType() == 3) {

                addEditableView(opt);

            }
        }
    }

    /**
     * Rows of type 2 only are shown, with the row's placeholder displayed as fixed text in the
     * right column; the section gets 20 px margins above and below.
     */
    private void addSampleView(OPT opt) {

        LinearLayout sampleLayout = (LinearLayout) inflater.inflate(R.layout.offer_sample, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);

        TextView labelTitle = (TextView) sampleLayout.findViewById(R.id.textViewOfferLabel);

        labelTitle.setText(opt.getLabel());
        ((TextView) sampleLayout.findViewById(R.id.textViewLeftColumn)).setText(opt.getLeftColumnLabel());
        ((TextView) sampleLayout.findViewById(R.id.textViewRightColumn)).setText(opt.getRightColumnLabel());

        for (OPTRow opt2 : opt.getRows()) {
            if (opt2.getType() == 2) {
                LinearLayout rowsLayout = (LinearLayout) inflater.inflate(R.layout.offer_sample_row, null);
                ((TextView) rowsLayout.findViewById(R.id.textViewLeftLabelRow)).setText(opt2.getLabel());
                ((TextView) rowsLayout.findViewById(R.id.textViewLeftTextRow)).setText(opt2.getExplanatory());
                ((TextView) rowsLayout.findViewById(R.id.textViewRightRow)).setText(opt2.getPlaceHolder());

                sampleLayout.addView(rowsLayout);
            }
        }

        contentLayout.addView(sampleLayout, params);
    }

    private void addEditableView(OPT opt) {

        // Only saved-copy entries carry stored values; template entries leave the previous field
        // value in place.
        if (opt instanceof MyOfferPlanningToolContent) {
            myOptValues = ((MyOfferPlanningToolContent) opt).getValues();
        }

        LinearLayout editableLayout = (LinearLayout) inflater.inflate(R.layout.offer_editable, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);

        TextView labelTitle = (TextView) editableLayout.findViewById(R.id.textViewOfferLabel);

        labelTitle.setText(opt.getLabel());
        ((TextView) editableLayout.findViewById(R.id.textViewLeftColumn)).setText(opt.getLeftColumnLabel());
        ((TextView) editableLayout.findViewById(R.id.textViewRightColumn)).setText(opt.getRightColumnLabel());

        // Reuses the map already stored for this entry id, so two entries sharing an id collect
        // their rows in one map.
        Map<OPTRow, EditText> editTexts = editTextsByOpt.get(opt.getId());
        if (editTexts == null) editTexts = new HashMap<>();

        for (OPTRow opt2 : opt.getRows()) {
            if (opt2.getType() == 3) {
                LinearLayout rowsLayout = (LinearLayout) inflater.inflate(R.layout.offer_editable_row, null);
                ((TextView) rowsLayout.findViewById(R.id.textViewLeftLabelRow)).setText(opt2.getLabel());
                ((TextView) rowsLayout.findViewById(R.id.textViewLeftTextRow)).setText(opt2.getExplanatory());
                EditText view = (EditText) rowsLayout.findViewById(R.id.editTextPlaceHolderOffer);
                // Prefills the field by matching the row's sort id against the stored values; with
                // no values the field keeps its layout default.
                if (myOptValues != null && myOptValues.length > 0) {
                    view.setText(findPlaceHolder(opt2.getSortId()));
                }
                // The row object itself is the key that toJson later uses to find this field's
                // text.
                editTexts.put(opt2, view);
                editableLayout.addView(rowsLayout);
            }
        }

        editTextsByOpt.put(opt.getId(), editTexts);

        contentLayout.addView(editableLayout, params);
    }

    /**
     * Linear search where the first match wins: with values for sort ids 1, 2 and 3 and a request
     * for 2, the second value's placeholder is returned; with no match the result is an empty
     * string.
     */
    private String findPlaceHolder(int optRowSID) {

        for (MyOPTValue value : myOptValues) {
            if (value.getSortId() == optRowSID) {
                return value.getPlaceHolder();
            }
        }

        return "";
    }

    public void onClick_closeOfferPlanning(View view) {

        confirmLeave();
    }

    @Override
    public void onBackPressed() {
        confirmLeave();
    }

    /**
     * Shared by the close button and the back key, so leaving always needs confirmation and never
     * saves.
     */
    private void confirmLeave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.leave_without_saving);
        builder.setCancelable(false);

        // A null listener just closes the dialog and keeps the screen open.
        builder.setNegativeButton(R.string.no_upper, null);

        builder.setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Empties the text only; the maps stay filled, so a following upload sends blank values for
     * every editable row.
     */
    public void onClick_clearFields(View view) {
        for (Map.Entry<Integer, Map<OPTRow, EditText>> entry : editTextsByOpt.entrySet()) {
            for (Map.Entry<OPTRow, EditText> entry2 : entry.getValue().entrySet()) {
                entry2.getValue().setText("");
            }
        }
    }

    /**
     * The callback closes the screen; on the create path it also runs after a failed request.
     */
    public void onClick_saveOfferPlanningTool(View view) {

        if (ApiRequests.isNetworkAvailable()) {
            uploadTool(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, this);
        }
    }

    /**
     * Reloads opts from the source the screen was built from, so the JSON matches the rows whose
     * fields are in editTextsByOpt.
     */
    private void uploadTool(final Runnable runnable) {
        if (!usingMyOpt) {
            opts = block.getOfferPlanningTools();
        } else {
            MyOfferPlanningTool myOpt = block.getMyOfferPlanningTool();
            MyOfferPlanningToolDao.refresh(myOpt);
            opts = myOpt.getRows();
        }

        JSONObject json = new JSONObject();

        try {

            // The block id is sent only when creating, since an update names the saved copy in the
            // URL.
            if (block.getMyOfferPlanningTool() == null) {
                json.put("block_id", block.getId());
            }

            JSONArray content = new JSONArray();
            for (OPT opt : opts) {
                content.put(opt.toJson(editTextsByOpt));
            }

            json.put("content", content);

            // No saved copy yet means a POST creating one; otherwise a PUT to that copy's id.
            if (block.getMyOfferPlanningTool() == null) {

                ApiRequests.postJson("myOpt", json, new CvpResponseHandler() {

                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        // The progress dialog can be cancelled by the user; it is dismissed again
                        // before the callback runs.
                        progressDialog = ProgressDialog.show(
                                OfferPlanningToolActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.loading_wait),
                                false, true);
                    }

                    // Called from the success handler and both failure handlers, so the dialog
                    // closes and the callback runs whatever the result.
                    private void dismissAndRun() {
                        progressDialog.dismiss();
                        runnable.run();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {

                        if (debugMode) {
                            logJSON("Response " + response);
                        }

                        // The saved copy's insert and the block update are collected in one batch
                        // and written together by execute.
                        BulkBatch batch = new BulkBatch();

                        try {
                            MyOfferPlanningTool myOpt = MyOfferPlanningToolParser.parseMyOfferPlanningTool(response);
                            myOpt.setBlock(block);
                            batch.insert(myOpt);
                            myOpt.create(batch);
                            if (debugMode) Log.d("dani", myOpt.toString());
                            // From now on the block points at the new copy, so later uploads use
                            // PUT and sharing finds an id to download.
                            block.setMyOPT(myOpt);

                            // Clears the changed-template flag only when the template was shown,
                            // meaning the user's copy now follows it.
                            if (!usingMyOpt) {
                                block.setChangedOptTemplate(false);
                            }

                            batch.update(block);
                            batch.execute();

                        } catch (JSONException | SQLException e) {
                            e.printStackTrace();
                        }

                        dismissAndRun();
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (debugMode)
                            System.err.println(errorResponse);
                        dismissAndRun();
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        if (debugMode)
                            System.err.println(errorResponse);

                        try {
                            // Shows the server's message as a toast when the error body carries
                            // one.
                            if (errorResponse.has("message")) {
                                ToastUtils.showLongToast(errorResponse.getString("message"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        dismissAndRun();
                    }

                });

            } else {

                // Replaces the saved copy whose id is stored on the block.
                ApiRequests.putJson("myOpt/" + block.getMyOfferPlanningTool().getId(), json, new CvpResponseHandler() {

                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        progressDialog = ProgressDialog.show(
                                OfferPlanningToolActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.loading_wait),
                                false, true);
                    }

                    // This handler dismisses the dialog and runs the callback here instead of in
                    // each result handler.
                    @Override
                    public void onFinish() {
                        progressDialog.dismiss();
                        runnable.run();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {

                        if (debugMode) {
                            logJSON("Response " + response);
                        }

                        BulkBatch batch = new BulkBatch();

                        try {
                            MyOfferPlanningTool myOpt = MyOfferPlanningToolParser.parseMyOfferPlanningTool(response);
                            myOpt.setBlock(block);
                            // Queues a delete and an update of the parsed copy in the same batch
                            // as the block update below.
                            myOpt.delete(batch);
                            myOpt.update(batch);

                            block.setMyOPT(myOpt);

                            // Same rule as the create path: the flag is cleared only when the
                            // template was shown.
                            if (!usingMyOpt) {
                                block.setChangedOptTemplate(false);
                            }

                            batch.update(block);

                            batch.execute();

                        } catch (JSONException | SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (debugMode)
                            System.err.println(errorResponse);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {

                        if (debugMode)
                            System.err.println(errorResponse);

                        try {
                            if (errorResponse.has("message")) {
                                ToastUtils.showLongToast(errorResponse.getString("message"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClick_shareOfferPlanningTool(final View view) {

        if (ApiRequests.isNetworkAvailable()) {

            // The share is tracked before the upload starts, whether or not the upload later
            // succeeds.
            AnalyticsTracker.trackBlockShare(block, this);

            // Blocks repeated uploads while one is running. The download listener below, or a
            // failed create, enables the button again.
            view.setEnabled(false);

            uploadTool(new Runnable() {
                @Override
                public void run() {
                    // The block still has no saved copy when the create failed, so there is
                    // nothing to download and only the button is restored.
                    if (block.getMyOfferPlanningTool() != null) {
                        DacademyFileDownloader.downloadBlockFile(block, block.getMyOfferPlanningTool().getId(), new DacademyFileDownloader.BlockDownloadListener() {
                            @Override
                            public void onBlockReady(Block block) {
                                // Emails the downloaded file and then closes the screen.
                                sendByEmail();
                                view.setEnabled(true); // Enable after sending file
                                finish();
                            }

                            @Override
                            public void onBlockError(Throwable th) {
                                th.printStackTrace();
                                // On a failed download the screen stays open with an error dialog
                                // so the user can try again.
                                DialogUtils.showAlertDialog(R.string.app_name, R.string.download_error, R.string.ok_upper, OfferPlanningToolActivity.this);
                                view.setEnabled(true);
                            }
                        });
                    } else {
                        view.setEnabled(true);
                    }
                }
            });

        } else {
            DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, this);
        }
    }

    /**
     * Copies the block's data file into the temp directory under its send name and offers it to
     * email apps through a FileProvider content URI.
     */
    protected final void sendByEmail() {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.ps_email_subject));
        // Needed when the chooser is started while the activity is finishing, as the share flow
        // does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI without file permissions.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("message/rfc822"); // Helps to show only email
        // applications in the chooser.

        ArrayList<Uri> uriList = new ArrayList<>();

        // Local copy of the block file, written by the download in the share flow.
        File file = block.getDataFile();

        // The temp copy carries the name the recipient sees.
        File tmpFile = new File(StorageFiles.getTempDir(), block.getSendFileName());

        try {
            // Marks the source readable when present; the copy is attempted either way and throws
            // if it cannot be read.
            if (file.exists()) {
                file.setReadable(true);
            }

            // If the copy throws, a toast is shown and no chooser opens.
            StorageFiles.copyFile(file, tmpFile);

            // The URI is built for the temp copy, so the app receiving it never gets the path of
            // the block's own file.
            uriList.add(FileProvider.getUriForFile(this, StorageFiles.FILE_PROVIDER_AUTHORITY, tmpFile));
        } catch (IOException e) {
            e.printStackTrace();
            // A toast, as the caller finishes the screen right after.
            ToastUtils.showLongToast(R.string.package_send_error);
            return;
        }

        // ACTION_SEND_MULTIPLE with a one-item list sends the single attachment.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        try {
            // When no app can handle the chooser, a message dialog reports the send error instead.
            startActivity(Intent.createChooser(
                    intent,
                    getResources().getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            DialogUtils.showMessageDialog(
                    getString(R.string.package_send_error),
                    getString(R.string.ok_upper),
                    this);
        }
    }

}
