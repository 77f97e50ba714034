/*
 * Runs the academy home screen: a row of stage tabs above a pager of sale stages, with buttons for
 * surveys, checklists, help and a manual sync. On start it either syncs with the server through
 * AcademyDataManager, downloads any new blocks and then reloads the stages, or, when offline,
 * loads the stored stages at once. Loading runs in the background and then builds the tab buttons
 * and the pager. Tab clicks, page changes and the first layout keep currentStage, the button
 * colors and the swap animation in step through the helper listener classes. openBlock sends each
 * block to the screen or overlay for its type.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.SaleStageSyncStep;
import com.cynovia.commercial.sales.cvp.serviceapi.push.PushEnabler;
import com.cynovia.commercial.sales.cvp.ui.ButtonSwapAnimation;
import com.cynovia.commercial.sales.cvp.ui.academy.decision.DecisionMakingToolActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.information.ChecklistController;
import com.cynovia.commercial.sales.cvp.ui.academy.offer.OfferPlanningToolActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.surveys.MySurveyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.surveys.SurveyTask;
import com.cynovia.commercial.sales.cvp.ui.academy.video.VideoAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AcademyActivity extends AbstractActivity
{

    ImageView progressCircle;
    Button updateButton;
    Animation spinAnimation;
    /**
     * Index of the selected stage in the stages array and in stepButtons. It starts at 0 or at the
     * saleStageIndex extra, and the tab and page listeners update it.
     */
    int currentStage = 0;
    ViewPager viewPager;
    private IntentFilter receiverFilter;
    List<MGButton> stepButtons;
    SaleStagePagerAdapter pagerAdapter;
    AcademyDataManager dataManager;
    /**
     * Non-null while a swap animation is playing. animateToStage starts no new swap until
     * onSwapFinished clears this field.
     */
    private ButtonSwapAnimation tutorial;
    /**
     * Sixty percent of the screen width, e.g. 648 px on a 1080 px wide screen. It is passed to
     * setUpHeader and to the survey and checklist overlays.
     */
    private int contentHeight;
    private View blueLine;
    private MGButton popsaButton;
    private MGButton checklistButton;
    /**
     * Both overlay controllers are kept so that onBackPressed can close an open overlay before the
     * screen is left.
     */
    private SurveyTask surveyController;
    private ChecklistController checklistController;

    /**
     * Receives broadcasts for the action built in setUpContent. A message naming Block or Like
     * starts a fresh sync, but only while the network is available.
     */
    private android.content.BroadcastReceiver syncReceiver = new android.content.BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if(AppConfig.debugMode) {
                Log.d("ServiceAPI", "Push sync message: " + message);
            }
            if((message.contains("Block") || message.contains("Like")) && ApiRequests.isNetworkAvailable()) {
                syncBlocks();
            }
        }

    };

    public static void start(Activity activity, long startTime) {
        Intent intent = new Intent(activity, AcademyActivity.class);
        intent.putExtra("StartTime", startTime);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen on a given stage; setUpContent reads this extra into currentStage.
     */
    public static void start(Activity activity, int stageIndex) {
        Intent intent = new Intent(activity, AcademyActivity.class);
        intent.putExtra("saleStageIndex", stageIndex);
        activity.startActivity(intent);
    }

    private int getPageNumber() {
        return viewPager.b() + 1;
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.activity_academy);
        dataManager = new AcademyDataManager(this);
        contentHeight = (int)(DeviceInfo.getScreenWidth() * 0.6F);
        super.setUpHeader(UserSettingsRepo.get(), contentHeight, true, true, R.color.grey_buttons_grey_d9d9d9);
        if(getIntent().hasExtra("saleStageIndex"))
            currentStage = getIntent().getExtras().getInt("saleStageIndex");
        blueLine = findViewById(R.id.blueLine);
        ((MGButton) findViewById(R.id.buttonInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The help screen replaces this one, so this activity is finished right after
                // starting it.
                HowToAcademyActivity.start(AcademyActivity.this, 0L);
                finish();
            }
        });
        popsaButton = (MGButton) findViewById(R.id.buttonPopsa);
        popsaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The false here and the true for the checklist button match the flag that
                // updateCounts passes to MySurveyDao.countByChecklist.
                MySurveyActivity.start(AcademyActivity.this, false);
            }
        });
        checklistButton = (MGButton) findViewById(R.id.buttonChecklists1);
        checklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MySurveyActivity.start(AcademyActivity.this, true);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPagerAcademy);
        progressCircle = (ImageView) findViewById(R.id.progressCircle);
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        updateButton = (Button) findViewById(R.id.buttonUpdateSaleStages);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Without a network the click does nothing, and the button stays enabled.
                if(ApiRequests.isNetworkAvailable())
                    syncBlocks();
            }
        });
        receiverFilter = new IntentFilter();
        // The action is the package name followed by .activities.AcademyActivity, so only
        // broadcasts carrying that exact action reach syncReceiver.
        receiverFilter.addAction((new StringBuilder()).append(getApplicationContext().getPackageName()).append(".activities.AcademyActivity").toString());
    }

    @Override
    protected final void refreshContent() {
        super.refreshContent();
        // Paired with unregisterReceiver in onPause. Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so the two calls must stay balanced.
        registerReceiver(syncReceiver, receiverFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Online, the stages are loaded only after the sync and the block download finish.
        // Offline, the stored stages are loaded straight away.
        if(ApiRequests.isNetworkAvailable())
            syncBlocks();
        else
            loadStagesInBackground();

        PushEnabler.enable();
        updateCounts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the settings dialog, then a survey, then a
        // checklist. Only when none is open does the screen save its platform name and move the
        // whole task to the background, without finishing.
        if(getSettingsDialog() != null && getSettingsDialog().isOpen())
        {
            getSettingsDialog().hide();
        } else
        if(surveyController == null || !surveyController.isOpen())
        {
            if(checklistController == null || !checklistController.isOpen())
            {
                savePlatform(this, "SelectedDAcademy");
                moveTaskToBack(true);
            } else
            {
                checklistController.onClose();
            }
        } else
        {
            surveyController.onClose();
        }
    }

    final void syncBlocks()
    {
        // Drives the sync UI. At start the update button is disabled and progressCircle spins; on
        // success the reported blocks are downloaded and the stages and counts are then reloaded;
        // on error the button is enabled again. setUpPager also enables the button and stops the
        // spinner once loading ends.
        dataManager.syncWithServer(new AcademyDataManager.SyncListener() {

            @Override
            public final void onSyncStart() {
                updateButton.setEnabled(false);
                // A repeat count of -1 keeps the animation running until setUpPager calls
                // clearAnimation.
                spinAnimation.setRepeatCount(-1);
                progressCircle.setVisibility(View.VISIBLE);
                progressCircle.startAnimation(spinAnimation);
            }

            @Override
            public final void onSyncSuccess(final List<Block> blocks)
            {
                // The follow-up work touches views and starts the block download, so it is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public final void run()
                    {
                        final List<Block> blocksToDownload = blocks;
                        SaleStageSyncStep.downloadBlocks(AcademyActivity.this, false, blocksToDownload, new Runnable() {

                            @Override
                            public final void run()
                            {
                                // Stages are reloaded only after the download finishes, so the
                                // pager shows the new blocks.
                                loadStagesInBackground();
                                updateCounts();
                            }
                        });
                    }
                });
            }

            @Override
            public final void onSyncError() {
                runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        updateButton.setEnabled(true);
                    }
                });
            }
        });
    }

    private void updateCounts()
    {
        MGTextView textViewPopsaCount = (MGTextView)findViewById(R.id.textViewCountPopsa);
        // False counts POPSA surveys and true counts checklists, matching the two click handlers.
        // A zero count hides the badge and disables its button; e.g. 3 stored surveys show "3" and
        // enable popsaButton.
        long popsaCount = MySurveyDao.countByChecklist(false);
        if(popsaCount > 0L)
        {
            textViewPopsaCount.setText(String.valueOf(popsaCount));
            textViewPopsaCount.setVisibility(View.VISIBLE);
            popsaButton.setEnabled(true);
        } else
        {
            textViewPopsaCount.setVisibility(View.GONE);
            popsaButton.setEnabled(false);
        }
        MGTextView textViewChecklistCount = (MGTextView)findViewById(R.id.textViewCountChecklist);
        long checklistCount = MySurveyDao.countByChecklist(true);
        textViewChecklistCount.setText(String.valueOf(checklistCount));
        textViewChecklistCount.setVisibility(checklistCount <= 0L ? View.INVISIBLE : View.VISIBLE);
        // The if/else below sets the final text, visibility and button state for the checklist
        // badge.
        if(checklistCount > 0L)
        {
            textViewChecklistCount.setText(String.valueOf(checklistCount));
            textViewChecklistCount.setVisibility(View.VISIBLE);
            checklistButton.setEnabled(true);
        } else
        {
            textViewChecklistCount.setVisibility(View.GONE);
            checklistButton.setEnabled(false);
        }
    }

    private void loadStagesInBackground() {
        // doInBackground reads the database off the UI thread. onPostExecute then builds the
        // buttons before the pager, because the pager's listeners index into stepButtons.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                dataManager.loadStages();
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                buildStepButtons();
                setUpPager();
            }
        };
        Void avoid[] = new Void[0];
        if(!(task instanceof AsyncTask))
            task.execute(avoid);
        else
            AsyncTaskInstrumentation.execute((AsyncTask) task, avoid);
    }

    // Creates one tab button per sale stage
    private void buildStepButtons() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearStepButtons);
        layout.removeAllViews();
        stepButtons = new ArrayList<>();
        stepButtons.clear();
        // Buttons are added in the order returned by getStages, so button index, stage index and
        // currentStage line up. The old views and list are dropped first so that a reload does not
        // double the row.
        for (SaleStage stage : dataManager.getStages()) {
            MGButton button = new MGButton(this, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Equal weight splits the row width evenly between the stages.
            params.weight = 1.0F;
            button.setLayoutParams(params);
            button.setPadding(5, 5, 5, 5);
            button.setTextSize(17.0F);
            button.setAllCaps(true);
            button.setFontFamily("Bold");
            button.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            button.setBackgroundResource(R.color.white_ffffff);
            button.setText(stage.getName());
            button.setTextColorRes(R.color.grey_medium_weak_595959);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setOnClickListener(new StageClickListener(this, stage));
            // The tag holds the stage's sortId.
            button.setTag(Integer.valueOf(stage.getSortId()));
            layout.addView(button);
            stepButtons.add(button);
        }
    }

    private void setUpPager() {
        updateButton.setEnabled(true);
        progressCircle.clearAnimation();
        progressCircle.setVisibility(View.GONE);
        viewPager.b(dataManager.getStageNames().size());
        SaleStage[] stages = dataManager.getStages();
        // The adapter is created once; later loads hand the new stages to the existing adapter.
        if (pagerAdapter == null) {
            pagerAdapter = new SaleStagePagerAdapter(this, stages);
            viewPager.a(pagerAdapter);
        } else {
            pagerAdapter.setStages(stages);
            pagerAdapter.b();
        }
        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        // A one-shot layout listener that selects currentStage once the pager has been laid out.
        observer.addOnGlobalLayoutListener(new StageLayoutListener(this, observer));
        viewPager.a(new PageChangeListener(this));
    }

    /**
     * Sets every tab button back to the default grey text. Callers do this before moving to
     * another stage.
     */
    final void resetStepButtonColors()
    {
        java.util.Iterator iterator = stepButtons.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ((MGButton)iterator.next()).setTextColor(getResources().getColor(R.color.grey_medium_weak_595959));
        } while(true);
    }

    /**
     * Plays a swap along blueLine between the buttons at sourceIndex and index, both of which must
     * be valid positions in stepButtons. A call made while a swap is still running is dropped, not
     * queued.
     */
    void animateToStage(int sourceIndex, int index)
    {
        MGButton button1 = stepButtons.get(sourceIndex);
        MGButton button2 = stepButtons.get(index);
        if(tutorial == null)
        {
            tutorial = new ButtonSwapAnimation(blueLine, button2, button1) {

                @Override
                public final void onSwapFinished() {
                    tutorial = null;
                }

            };
            tutorial.playSwap();
        }
    }

    public final void openBlock(Block block)
    {
        // Logs two analytics events, one with the stage's sortId and one with the block type name.
        // Then it opens the block by type id: 2 video, 3 external link in another app, 4 checklist
        // overlay, 5 or 6 survey overlay, 7 offer planning tool, 8 decision making tool. Type 1
        // gets only the tracking, and other ids are logged in debug mode only.
        String trackDescription = String.format(Locale.ENGLISH, getString(R.string.track_open_content_block), Integer.valueOf(block.getSaleStage().getSortId()));
        AnalyticsTracker.trackEvent(getString(R.string.track_dacademy_home), getString(R.string.track_user_interaction), trackDescription, block.getType().getName());
        AnalyticsTracker.trackEvent(getString(R.string.track_dacademy_home), getString(R.string.track_user_interaction), getString(R.string.track_open_document, new Object[] {
            block.getType().getName()
        }), block.getName());
        int typeId = block.getTypeId();
        if(AppConfig.debugMode) {
            Log.d("AcademyDebug", (new StringBuilder()).append("openWindow -> ").append(typeId).toString());
            Log.d("AcademyDebug", block.toString());
        }
        if(typeId != 1)
            if(typeId == 2)
                VideoAcademyActivity.start(this, block.getId(), getPageNumber());
            else
            if(typeId == 3)
            {
                String link = block.getExternalLink();
                if(AppConfig.debugMode) {
                    Log.d("AcademyDebug", (new StringBuilder()).append("externalLink -> ").append(link).toString());
                }
                Intent vint = new Intent("android.intent.action.VIEW");
                vint.setData(Uri.parse(link));
                startActivity(vint);
            } else
            if(typeId == 5 || typeId == 6)
            {
                // The overlay's hide is extended to refresh the badge counts, so that surveys
                // handled in it show up at once.
                surveyController = new SurveyTask(this, block, contentHeight) {

                    @Override
                    public final void hide()
                    {
                        super.hide();
                        updateCounts();
                    }

                };
                surveyController.show2();
            } else
            if(typeId == 8)
            {
                DecisionMakingToolActivity.start(this, block.getDMT().getId());
            } else
            if(typeId == 7)
            {
                OfferPlanningToolActivity.start(this, block.getId(), getPageNumber());
            } else
            if(typeId == 4)
            {
                // A new controller is made on every open; onBackPressed closes the one stored
                // last.
                checklistController = new ChecklistController(this, contentHeight);
                checklistController.setBlock(block);
                checklistController.show2();
            } else
            if(AppConfig.debugMode)
                Log.d("AcademyDebug", (new StringBuilder()).append("Unknown block type: ").append(block).toString());
    }
}
