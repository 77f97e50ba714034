/*
 * Shows a sliding panel that lists survey or checklist questions, lets the user add questions and
 * saves them to the server as a named personal survey. Either constructor fills a question list,
 * from a block's surveys for a new entry or from a saved survey's user answers for an edit, and
 * both call initViews before adding rows. Save and Share go through checkBeforeSave, which may ask
 * for a name and call saveToServer. A successful save writes the result to the local database,
 * sets saved and closes the panel. Share then uses the stored survey and the chosen name to fetch
 * and share a PDF.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.academy.UserSurveyDao;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.db.models.academy.Survey;
import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DacademyFileDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy.MySurveyParser;
import com.cynovia.commercial.sales.cvp.ui.academy.AcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A panel has two modes. Built from a Block, mySurvey is null until a save succeeds, so the first
 * save is a POST. Built from a MySurvey, block stays null and every save is a PUT to that survey's
 * id.
 */
public class SurveyTask extends SlidingPanel {

    private Activity hostActivity ;
    private Block block;
    private MySurvey mySurvey;
    private MGTextView titleView;
    private ScrollView scrollView;
    private MGButton saveButton, cancelButton, shareButton;
    private MGButton addQuestionButton;
    private LinearLayout checklistLayout;
    /**
     * Chooses the title colours and the wording of the name dialog: checklist text versus the
     * other survey text.
     */
    private boolean isChecklist = true;
    /**
     * Set to true only by a successful save, and read and reset by the Share flow, so each
     * successful save allows one PDF download.
     */
    private boolean saved = false;
    /**
     * Name sent with the last save attempt, kept so the Share flow can pass it to shareAsPdf once
     * the block file arrives.
     */
    private String sharingName;

    /**
     * True when the panel was opened on an existing survey; it selects PUT over POST and pre-fills
     * the name dialog.
     */
    private boolean editing = false;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private AlertDialog dialog;


    public SurveyTask(Activity activity, Block block, int panelType) {
        super(activity, panelType);
        hostActivity = activity;
        this.block = block;
        // A block whose type id is 5 opens in checklist mode; any other type gets the
        // non-checklist colours and texts.
        this.isChecklist = (block.getTypeId() == 5);

        // Must run before the loop, because initViews creates checklistLayout and the rows are
        // added to it.
        initViews();

        Survey[] surveys = block.getSurveys();
        for (Survey survey:surveys) {
            MGQuestion question = new MGQuestion(hostActivity, survey);
            checklistLayout.addView(question);

        }
        scrollToBottom();
        setContent(contentView);
    }


    public SurveyTask(Activity activity, MySurvey mySurvey, int panelType) {
        super(activity, panelType);
        if (AppConfig.debugMode) Log.d("alex", "new CustInfoChecklistWindow");
        hostActivity = activity;
        this.mySurvey = mySurvey;
        // The mode comes from the stored flag here, because block is null in this mode.
        this.isChecklist = mySurvey.isChecklist();

        if (AppConfig.debugMode) Log.d("alex", mySurvey.toString());

        initViews();


        UserSurvey[] userSurveys = mySurvey.getUserSurveys();
        for (UserSurvey userSurvey:userSurveys) {
            MGQuestion question = new MGQuestion(hostActivity, userSurvey);
            checklistLayout.addView(question);
        }

        scrollToBottom();
        setContent(contentView);
    }

    /**
     * Inflates the panel layout and wires the buttons. It reads block and mySurvey, so each
     * constructor must set its own source before calling this; exactly one of the two is non-null
     * at this point.
     */
    private void initViews() {
        contentView = hostActivity.getLayoutInflater().inflate(R.layout.window_cust_info_checklist, null);
        titleView = (MGTextView)  contentView.findViewById(R.id.windowTitleChecklist);
        if(isChecklist) {
            titleView.setBackgroundResource(R.color.yellow_grey_fbce07);
            titleView.setTextColorRes(R.color.grey_weak_404040);
        }
        else {
            titleView.setBackgroundResource(R.color.green_008443);
            titleView.setTextColorRes(R.color.white_ffffff);
        }

        scrollView = (ScrollView)  contentView.findViewById(R.id.scrollCustChecklist);

        // Uses the block name for a new survey or the stored name when editing; with both null
        // this would throw.
        String title = (block != null)? block.getName() : mySurvey.getName();
        titleView.setText(title);

        this.editing = (mySurvey != null);

        saveButton = (MGButton) contentView.findViewById(R.id.saveChecklistButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network is checked before any dialog opens. With no network, the user sees the
                // alert and nothing is saved.
                if(ApiRequests.isNetworkAvailable())
                    checkBeforeSave(new Runnable() {
                        @Override
                        public void run() {
                            saveButton.requestFocus();
                            scrollToBottom();
                        }
                    });
                else
                    DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, hostActivity);
            }
        });

        cancelButton = (MGButton) contentView.findViewById(R.id.cancelChecklistButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLeave();
            }
        });


        shareButton = (MGButton) contentView.findViewById(R.id.shareChecklistButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(ApiRequests.isNetworkAvailable()) {
                    // Analytics runs only when the host is an AcademyActivity, and it is passed
                    // block, which is null in edit mode.
                    if (hostActivity instanceof AcademyActivity) AnalyticsTracker.trackBlockShare(block, hostActivity);
                    // Disabled so repeated taps cannot start overlapping save or download flows;
                    // every branch below enables it again.
                    view.setEnabled(false);
                    checkBeforeSave(new Runnable() {
                        @Override
                        public void run() {
                            // Only a save that just succeeded leads to a download. A cancelled or
                            // failed save only enables the button again.
                            if (saved) {
                                saved = false;
                                // mySurvey is non-null here because a successful save either kept
                                // it or set it from the server response.
                                DacademyFileDownloader.downloadBlockFile(mySurvey.getBlock(), mySurvey.getId(),
                                        new DacademyFileDownloader.BlockDownloadListener() {
                                            @Override
                                            public void onBlockReady(Block block) {
                                                if(AppConfig.debugMode) Log.d("alex","sharingName="+sharingName);
                                                shareAsPdf(block, sharingName);
                                                view.setEnabled(true);
                                            }

                                            @Override
                                            public void onBlockError(Throwable error) {
                                                error.printStackTrace();
                                                DialogUtils.showAlertDialog(R.string.app_name, R.string.download_error, R.string.ok_upper, hostActivity);
                                                view.setEnabled(true);
                                            }
                                        }
                                );
                            } else
                                view.setEnabled(true);
                        }
                    });
                }
                else
                    DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, hostActivity);
            }
        });

        checklistLayout = (LinearLayout)contentView.findViewById(R.id.linearCustChecklist);
        addQuestionButton = (MGButton)contentView.findViewById(R.id.addQuestionButton);
        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds one empty editable row. The row gets this panel so it can later
                // call removeQuestion on itself.
                checklistLayout.addView(new MGQuestionToBeAdded(SurveyTask.this, hostActivity));
            }
        });
    }


    /**
     * Decides whether a save is needed before running the given continuation. It counts added rows
     * whose validate() returns true. Only when that count is zero does it show the name dialog.
     * Otherwise the continuation runs at once and nothing is sent.
     */
    private void checkBeforeSave(final Runnable runnable) {
        int filledOut = 0;
        for (int i = 0; i < checklistLayout.getChildCount(); i++) {
            View child = checklistLayout.getChildAt(i);
            if(child instanceof MGQuestionToBeAdded)
                if(((MGQuestionToBeAdded)child).validate())
                    filledOut++;
        }

        if(filledOut == 0) {
            LayoutInflater inflater = hostActivity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.checklist_dialog, null);
            ((MGTextView)dialogLayout.findViewById(R.id.textViewSaveNameTitle)).setText(isChecklist ? R.string.checklist_name : R.string.popsa_title);
            ((MGTextView)dialogLayout.findViewById(R.id.textViewSaveName2)).setText(isChecklist ? R.string.new_checklist_name : R.string.popsa_msg);

            final EditText customTitle = (EditText) dialogLayout.findViewById(R.id.editTextSaveChecklist);
            // When editing, the current name is pre-filled, so confirming it unchanged keeps the
            // name.
            if(editing) customTitle.setText(mySurvey.getName());

            final Button buttonCancel = (Button) dialogLayout.findViewById(R.id.buttonSaveChecklistCancel);
            final Button buttonSave = (Button) dialogLayout.findViewById(R.id.buttonSaveChecklistOk);

            // After 200 ms, focus moves from the text field to Cancel, so the field does not hold
            // focus when the dialog opens.
            dialogLayout.postDelayed(new Runnable() {
                public void run() {
                    customTitle.clearFocus();
                    buttonCancel.requestFocus();
                }
            }, 200);


            dialog = new AlertDialog.Builder(hostActivity).create();
            // Not cancelable, so the dialog closes only through its two buttons, and each button
            // runs or passes on the continuation.
            dialog.setCancelable(false);
            dialog.setView(dialogLayout);
            dialog.show();

            customTitle.clearFocus();

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    KeyboardUtils.hideKeyboard(contentView);
                    // Cancel skips saving but still runs the continuation. With saved still false,
                    // Share just enables its button again.
                    runnable.run();
                }
            });

            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The continuation is passed on and runs when the server request finishes.
                    saveToServer(customTitle.getText().toString(), runnable);
                    KeyboardUtils.hideKeyboard(contentView);
                }
            });

        }
        else {
            runnable.run();
        }
    }

    /**
     * Builds the request body from every row in order and sends it as a POST for a new survey or a
     * PUT for an existing one. On success it updates the local database, sets saved, runs
     * doOnSaved and hides the panel. Each failure path, and the no-network path, runs doOnSaved
     * without setting saved.
     */
    private void saveToServer(String newName, final Runnable doOnSaved) {
        JSONArray contentJSON = new JSONArray();

        // An empty name falls back to the block name, or to the stored survey name when editing.
        if (newName.equals("")) newName = (block != null)? block.getName() : mySurvey.getName();


        sharingName = newName; // to load in case of Share


        JSONObject json = new JSONObject();

        try {
            List<QuestionData> questions = collectQuestions();
            for (int i=0; i < questions.size(); i++) {
                QuestionData question = questions.get(i);

                JSONObject obj = new JSONObject();
                obj.put("header", question.header);
                obj.put("question", question.question);
                obj.put("explanatory", question.explanation);
                obj.put("answer", question.answer);
                // The checked state is sent as a number: 1 when checked, 0 otherwise.
                obj.put("check", (question.checked ? 1 : 0));
                // The sort order is the row's position in the layout, so the third row is sent
                // with sort_id 2.
                obj.put("sort_id", i);
                contentJSON.put(obj);
            }

            json.put("content", contentJSON);
            json.put("name", newName);
            // block_id is sent only for a new survey built from a block. Edits send only content
            // and name.
            if (block != null)
                json.put("block_id", block.getId());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        if (AppConfig.debugMode)  Log.d("alex", "json = " + json);

        if(ApiRequests.isNetworkAvailable()) {
            // editing is true only when the panel was opened on an existing survey, so this branch
            // always has a non-null block.
            if (!editing) {
                String slug = "mysurvey";
                ApiRequests.postJson(slug, json, new CvpResponseHandler() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        progressDialog = ProgressDialog.show(hostActivity,
                                hostActivity.getString(R.string.app_name),
                                hostActivity.getString(R.string.loading_wait), false, false);
                    }

                    @Override
                    public void onFinish() {
                        // Dismisses the progress dialog created in onStart, which must run before
                        // this for the field to be set.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        if (AppConfig.debugMode) logJSON("Response " + response);


                        try {
                            // This local variable shadows the field and is not used after the
                            // parser call below.
                            boolean isChecklist = block.getTypeId() == 5;

                            BulkBatch batch = new BulkBatch();

                            // Replaces the null mySurvey with the server's copy, so a later save
                            // in this panel goes through the PUT branch.
                            mySurvey = MySurveyParser.parseMySurvey(response);
                            mySurvey.setBlock(block);
                            mySurvey.setChecklist(isChecklist);

                            // The survey row and the rows queued by create go into one batch,
                            // which is then run once.
                            batch.insert(mySurvey);
                            mySurvey.create(batch);

                            batch.execute();

                        } catch (SQLException e2) {
                            // Database or parse errors are rethrown as unchecked exceptions, so
                            // saved stays false and doOnSaved is not run.
                            throw new RuntimeException("postApi mySurvey.." + e2);
                        } catch (JSONException e2) {
                            throw new RuntimeException("postApi mySurvey.." + e2);
                        }

                        saved = true;
                        doOnSaved.run();
                        // Closes the panel after the continuation, so a Share started from this
                        // save can still begin its download.
                        hide();
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (AppConfig.debugMode) System.err.println(errorResponse);

                        doOnSaved.run();
                    }


                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        if (AppConfig.debugMode) System.err.println(response);

                        try {
                            // response may be null here; the NullPointerException catch below
                            // covers that case and skips the toast.
                            if (response.has("message"))
                                ToastUtils.showLongToast(response.getString("message"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        } catch (NullPointerException e2) {
                            // Ignore
                        }

                        doOnSaved.run();
                    }
                });
            } else {
                String slug = "mysurvey/" + mySurvey.getId();
                // Captures the survey being replaced, so the delete below targets its old user
                // rows.
                final MySurvey survey = mySurvey;

                ApiRequests.putJson(slug, json, new CvpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        if (AppConfig.debugMode) logJSON("Response " + response);


                        try {
                            final BulkBatch batch = new BulkBatch();

                            // Old answer rows are removed before the new ones are inserted.
                            // Without this step, old and new answers would both be stored for the
                            // survey.
                            UserSurveyDao.deleteBySurvey(survey);

                            // Updates the same object in place from the response, so updatedSurvey
                            // and mySurvey are the same instance.
                            MySurveyParser.updateMySurvey(mySurvey, response);
                            MySurvey updatedSurvey = mySurvey;
                            try {
                                MySurveyDao.getDao().update(updatedSurvey);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }

                            // The refreshed user answers go into one batch and are written by the
                            // single execute call.
                            for (UserSurvey userSurvey : mySurvey.getUserSurveys())
                                batch.insert(userSurvey);

                            batch.execute();

                        } catch (SQLException | JSONException e) {
                            throw new RuntimeException("putApi mySurvey.." + e);
                        }

                        saved = true;
                        doOnSaved.run();
                        hide();
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (AppConfig.debugMode) System.err.println(errorResponse);

                        doOnSaved.run();
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        if (AppConfig.debugMode) e.printStackTrace();

                        try {
                            // Unlike the POST handler, this checks for null directly before
                            // reading the message.
                            if (response != null && response.has("message")) {
                                ToastUtils.showLongToast(response.getString("message"));
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }

                        doOnSaved.run();
                    }

                });
            }
        }
        else {
            // The request is skipped, but doOnSaved still runs so callers such as Share enable
            // their button again.
            ToastUtils.showLongToast(R.string.no_internet);
            doOnSaved.run();
        }
    }



    /**
     * Asks before closing. No leaves the dialog and panel open; Yes hides the keyboard and closes
     * the panel without saving.
     */
    private void confirmLeave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.leave_without_saving);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.no_upper, null);
        builder.setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KeyboardUtils.hideKeyboard(contentView);
                hide();
            }
        });

        builder.show();
    }


    /**
     * After 200 ms, hides the keyboard and jumps the scroll view to its top edge. The delay lets
     * rows added just before take their size first.
     */
    private void scrollToBottom() {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.hideKeyboard(contentView);
                scrollView.fullScroll(View.FOCUS_UP); // or FOCUS_DOWN for bottom
            }
        }, 200);
    }

    @Override
    public String toString() {
        return "SurveyWindow";
    }

    /**
     * Final, so closing the panel always goes through the leave prompt.
     */
    @Override
    public final void onClose() {
        confirmLeave();
    }

    @Override
    public void hide() {
        super.hide();
    }




    /**
     * Reads one data object per row, in layout order. Any child that is not an MGQuestion is cast
     * to MGQuestionToBeAdded, so the layout must contain only these two row types, or this throws
     * ClassCastException.
     */
    final List<QuestionData> collectQuestions(){
        List<QuestionData> list = new ArrayList<>();
        for (int i = 0; i < checklistLayout.getChildCount(); i++) {
            View child = checklistLayout.getChildAt(i);
            QuestionData dataQuestion = (child instanceof MGQuestion)
                    ? ((MGQuestion) child).collectData()
                    : ((MGQuestionToBeAdded) child).collectData();

            list.add(dataQuestion);
        }

        return list;
    }

    /**
     * Called by an added row to remove itself. The row is hidden first, then detached with
     * removeViewInLayout, which does not itself request a new layout.
     */
    public final void removeQuestion(MGQuestionToBeAdded question) {
        question.setVisibility(View.GONE);
        // Once detached, the row is no longer read by collectQuestions or counted by
        // checkBeforeSave.
        checklistLayout.removeViewInLayout(question);
    }


}
