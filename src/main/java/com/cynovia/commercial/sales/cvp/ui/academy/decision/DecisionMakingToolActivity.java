/*
 * Runs a branching decision game for the DMT whose id arrives in the start intent, showing one
 * scene at a time with up to three option texts ordered by sort id. Tapping an option fetches the
 * next scene, stamps it with the chosen option text and its scene number, appends a clone to the
 * history list and redraws through showScene. Back pops the history, and restart rebuilds it from
 * the base scene. setUpContent must bind every view before restartScenes runs, because showScene
 * touches them all. Reaching a scene with no options, closing and restarting each send an
 * analytics event carrying the block name.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.decision;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.DMTDao;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTOption;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGScaleImageView;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecisionMakingToolActivity extends AbstractActivity {

    private UserSettings userSettings2;

    private int contentHeight;

    DMT dmt;
    /**
     * Clones of each visited scene in visiting order; its size decides whether back and restart
     * are shown and gives the number of the next scene.
     */
    List<DMTScene> sceneHistory;
    /**
     * The scene on screen; after going back it is the last history entry rather than an object
     * fetched from dmt.
     */
    DMTScene currentScene;

    private MGButton backButton;
    private MGButton restartButton;

    private MGTextView scenarioTitle;
    private MGTextView scenarioContent;
    private MGTextView sceneNumber;
    private MGTextView commentary;
    private MGTextView response;
    private MGScaleImageView sceneImage;

    private List<DMTOption> options;
    /**
     * Pairs each option of the current scene with the view that displays it; rebuilt on every
     * showScene.
     */
    private Map<DMTOption, MGTextView> optionViewMap;
    private MGTextView option1View, option2View, option3View;
    /**
     * Fixed slot order, so the first sorted option always lands in tvDMTopt1.
     */
    private List<MGTextView> optionViewList;

    /**
     * The dmt id goes under "DMT", which setUpContent reads back with getInt; "StartTime" is
     * always sent as 0.
     */
    public static void start(Activity currentActivity, int dmtId) {
        Intent intent = new Intent(currentActivity,
                DecisionMakingToolActivity.class);
        intent.putExtra("StartTime", 0L);
        intent.putExtra("DMT", dmtId);
        currentActivity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.decision_activity);

        // Header content height is 60% of the screen width, for example 1080 px gives 648.
        contentHeight = (int) (0.6f * DeviceInfo.getScreenWidth());
        userSettings2 = UserSettingsRepo.get();
        super.setUpHeader(userSettings2, contentHeight, true, true,
                R.color.grey_buttons_grey_d9d9d9);

        // Needs the "DMT" extra from start. The block is refreshed here, and its name is later
        // sent with every analytics event.
        dmt = DMTDao.getById(getIntent().getExtras().getInt("DMT"));
        BlockDao.refresh(dmt.getBlock());
        if (AppConfig.debugMode) Log.d("alex",dmt.toString());

        backButton = (MGButton) findViewById(R.id.backButtonDMT);
        restartButton = (MGButton) findViewById(R.id.restartButtonDMT);

        scenarioTitle = (MGTextView) findViewById(R.id.tvDMTGameScenarioTitle);
        scenarioContent = (MGTextView) findViewById(R.id.tvDMTGameScenarioContent);
        sceneNumber = (MGTextView) findViewById(R.id.tvDMTSceneNumber);
        commentary = (MGTextView) findViewById(R.id.tvDMTCommentary);
        response = (MGTextView) findViewById(R.id.tvDMTResponse);
        sceneImage = (MGScaleImageView) findViewById(R.id.imageViewScene);

        option1View = (MGTextView) findViewById(R.id.tvDMTopt1);
        option2View = (MGTextView) findViewById(R.id.tvDMTopt2);
        option3View = (MGTextView) findViewById(R.id.tvDMTopt3);
        optionViewList = new ArrayList<>();
        optionViewList.add(option1View);
        optionViewList.add(option2View);
        optionViewList.add(option3View);

        // Called only after all views are bound, since showScene writes to every one of them.
        restartScenes();
    }

    /**
     * Clears history and options, then seeds the base scene as scene 1. The game scenario text is
     * stored as its selected option, which showScene displays as scenario content on the first
     * scene. If cloning throws, the error is only printed and history stays empty.
     */
    private void restartScenes() {
        // We start from scratch
        sceneHistory = new ArrayList<>();
        options = new ArrayList<>();
        optionViewMap = new HashMap<>();
        currentScene = dmt.getBaseDecisionScene();
        currentScene.setCurrentOptionSelected(dmt.getGameScenario());
        currentScene.setCurrentSceneNumber(1);
        try {
            DMTScene newScene = currentScene.clone();
            sceneHistory.add(newScene);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        showScene();
    }

    final void showScene() {
        // Back and restart appear only once at least two scenes are recorded.
        backButton.setVisibility(sceneHistory.size() > 1 ? View.VISIBLE : View.GONE);
        restartButton.setVisibility(sceneHistory.size() > 1 ? View.VISIBLE : View.GONE);

        // The scenario header appears only on the first scene and is hidden on every later one.
        if (sceneHistory.size() == 1) {
            final String title = sceneHistory.size() == 1 ? getString(R.string.game_scenario)
                    : getString(R.string.your_question);
            final String content = currentScene.getCurrentOptionSelected();
            scenarioTitle.setVisibility(View.VISIBLE);
            scenarioContent.setVisibility(View.VISIBLE);
            scenarioTitle.setText(title);
            scenarioContent.setText(content);
        } else {
            scenarioTitle.setVisibility(View.GONE);
            scenarioContent.setVisibility(View.GONE);
        }

        sceneNumber.setText(getString(R.string.scene, currentScene.getCurrentSceneNumber()));
        setTextOrEmpty(commentary, currentScene.getCommentary());
        setTextOrEmpty(response, currentScene.getResponse());

        // A non-empty preview URL gates the image, but the image itself loads from the thumbnail
        // file. Otherwise the image is cleared so the previous scene's picture does not linger.
        if (currentScene.getPreviewUrl() != null && currentScene.getPreviewUrl().length() > 0) {
            ImageLoader.loadImage(sceneImage, currentScene.getThumbnailFile());
        } else {
            sceneImage.setImageDrawable(null);
        }

        // Reset options
        for (MGTextView layout : optionViewList) {
            // INVISIBLE keeps the three slots' space in the layout; only slots that receive an
            // option become visible again.
            layout.setVisibility(View.INVISIBLE);
        }

        // Sorts a copy, leaving the scene's own option list in its order.
        options = new ArrayList<>(currentScene.getOptions());

        Collections.sort(options, new Comparator<DMTOption>() {
            @Override
            public int compare(DMTOption o1, DMTOption o2) {
                // Ascending by sort id, so ids 3, 1, 2 fill slots 1, 2, 3 with the options whose
                // ids are 1, 2, 3.
                return o1.getSortId() - o2.getSortId();
            }
        });

        // A scene without options is an end scene; each time one is shown, an end-scene event is
        // tracked.
        if (options.isEmpty()) {
            AnalyticsTracker.trackEventByResources(R.string.track_dmt, R.string.track_user_interaction,
                    R.string.track_dmt_endscene, dmt.getBlock().getName());
        }

        optionViewMap = new HashMap<>();
        // Index j also selects the view slot, so there are only three slots; a fourth option would
        // make optionViewList.get throw.
        for (int j = 0; j < options.size(); j++) {
            optionViewMap.put(options.get(j), optionViewList.get(j));
        }

        // HashMap order does not matter here because each option is already tied to its slot.
        for (Map.Entry<DMTOption, MGTextView> buttonOption : optionViewMap.entrySet()) {
            final DMTOption key = buttonOption.getKey();
            final MGTextView value = buttonOption.getValue();

            // Add option
            value.setVisibility(View.VISIBLE);
            value.setText(key.getOption());

            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The next scene is looked up by the option's target id, then numbered
                        // from the history size. With two entries recorded, it becomes scene 3. A
                        // clone is stored so the entry keeps these values even if the same scene
                        // object is reached again along another path.
                        currentScene = dmt.getNextScene(key.getNextDecisionSceneId());
                        currentScene.setCurrentOptionSelected(key.getOption());
                        currentScene.setCurrentSceneNumber(sceneHistory.size() + 1);
                        try {
                            DMTScene newScene = currentScene.clone();
                            sceneHistory.add(newScene);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        showScene();
                }
            });

            value.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Highlights the option while pressed and restores grey on release or cancel.
                    // Returning false lets the click listener still receive the touch.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        value.setBackgroundResource(R.color.yellow_grey_fbce07);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        value.setBackgroundResource(R.color.grey_buttons_grey_d9d9d9);
                    }
                    return false;
                }
            });
        }

        if (AppConfig.debugMode) Log.d("alex",sceneHistory.toString());
    }

    /**
     * A null value becomes empty text, which clears what the previous scene showed.
     */
    private static void setTextOrEmpty(MGTextView view, String str) {
        if (str != null) {
            view.setText(str);
        } else {
            view.setText("");
        }
    }

    /**
     * Tracks the close with the block name before finishing.
     */
    public void onClick_closeDMT(View view) {
        AnalyticsTracker.trackEventByResources(R.string.track_dmt, R.string.track_user_interaction,
                R.string.track_close_dmt, dmt.getBlock().getName());
        finish();
    }

    /**
     * With more than one entry, removes the first entry equal to currentScene and shows the new
     * last entry. Otherwise it falls back to a full restart.
     */
    public void onClick_backDMT(View view) {
        if (sceneHistory.size() > 1) {
            sceneHistory.remove(currentScene);
            currentScene = sceneHistory.get(sceneHistory.size()-1);
            showScene();
        } else {
            restartScenes();
        }
    }

    /**
     * Tracks the restart and then reseeds the history from the base scene.
     */
    public void onClick_restartDMT(View view) {
        AnalyticsTracker.trackEventByResources(R.string.track_dmt, R.string.track_user_interaction,
                R.string.track_restart_dmt, dmt.getBlock().getName());
        restartScenes();
    }

}
