/*
 * Base activity that fixes the lifecycle order and builds the shared header. onCreate and onResume
 * are final and call the setUpContent and refreshContent hooks, logging how long each took when
 * AppConfig.debugMode is on. onResume first calls StorageFiles.makeFilesNotReadable and afterwards
 * refreshes an already opened settings window. setUpHeader, called by subclasses once their layout
 * holds the header views, sets the background, company details, platform picker and settings
 * button. The chosen platform is stored under SelectPlatform in the CommonPrefs preferences;
 * savePlatform writes it and setUpHeader reads it back.
 */
package com.cynovia.commercial.sales.cvp.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.ui.academy.AcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.settings.SettingsWindow;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class AbstractActivity extends AppCompatActivity {

    private UserSettings userSettings;
    /**
     * Menu id passed on by the platform buttons and to the settings window; set by setUpHeader.
     */
    int menuId;
    /**
     * Created on the first settings click and reused afterwards.
     */
    SettingsWindow settingsDialog;

    private MGButton cvpButton;
    private MGButton academyButton;
    private RelativeLayout platformsLayout;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long start = System.currentTimeMillis();
        setUpContent();
        logTiming("onCreate", System.currentTimeMillis() - start);
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Runs before refreshContent on every resume.
        StorageFiles.makeFilesNotReadable();

        long start = System.currentTimeMillis();
        refreshContent();
        logTiming("onResume", System.currentTimeMillis() - start);

        if (settingsDialog != null) {
            settingsDialog.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Subclasses react to configuration changes through onConfigurationUpdated.
        super.onConfigurationChanged(newConfig);
        onConfigurationUpdated();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void logTiming(String tag, long ms) {
        if (AppConfig.debugMode) {
            Log.i("Timing", "[" + getClass().getSimpleName() + "] " + tag + " : " + ms + "ms");
        }
    }

    protected void setUpContent() {

    }

    protected void refreshContent() {
    }

    protected void onConfigurationUpdated() {
    }

    /**
     * Must run before setPlatformsVisible, which uses the platforms layout looked up here; the
     * header views must be in the current content view.
     */
    public final void setUpHeader(UserSettings userSettings, int menuId, boolean addPlatformsPicker, boolean addPlatformsSelection, int topBarBackgroundId) {
        this.userSettings = userSettings;
        this.menuId = menuId;

        // Choose the top header background
        ImageView backgroundTopbar = (ImageView) findViewById(R.id.backgroundTopbar);
        backgroundTopbar.setImageResource(topBarBackgroundId);

        // Refresh Header information
        TextView categoryTxt = (TextView) findViewById(R.id.textViewCategory);
        TextView companyTxt = (TextView) findViewById(R.id.textViewCompany);

        // Only the DISTRIBUTOR branch shows category and company; other branches hide both with
        // GONE so they take no space.
        if (userSettings.getBranchName().equals("DISTRIBUTOR")) {
            categoryTxt.setText(userSettings.getCategory());
            companyTxt.setText("|    " + userSettings.getCompany());
        } else {
            categoryTxt.setVisibility(View.GONE);
            companyTxt.setVisibility(View.GONE);
        }

        // CVP Platforms picker
        cvpButton = (MGButton) findViewById(R.id.btShellCVP);
        academyButton = (MGButton) findViewById(R.id.btDAcademy);
        platformsLayout = (RelativeLayout) findViewById(R.id.relativePlatforms);

        // The picker appears only when requested and the user has both CVP and academy access;
        // otherwise the whole platform row is hidden.
        if (addPlatformsPicker && userSettings.isCVPUser() && userSettings.isAcademyUser()) {
            setPlatformsVisible(true);
            cvpButton.setVisibility(View.VISIBLE);
            academyButton.setVisibility(View.VISIBLE);

            // Always display the last selected Platform
            SharedPreferences preferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
            // With nothing saved the default is empty, so isCVP is false and the academy button
            // shows as selected.
            String isCVPselected = preferences.getString("SelectPlatform", "");
            boolean isCVP = isCVPselected.equals("SelectedCVP");

            selectPlatform(isCVP);

            cvpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the platform already shown does nothing. Otherwise the choice is
                    // saved, the other platform's screen is started and this activity finishes.
                    if (!(AbstractActivity.this instanceof FolderActivity)) {
                        selectPlatform(true);
                        savePlatform(AbstractActivity.this, "SelectedCVP");
                        FolderActivity.start(AbstractActivity.this, null, menuId);
                        finish();
                    }
                }
            });

            academyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(AbstractActivity.this instanceof AcademyActivity || AbstractActivity.this instanceof HowToAcademyActivity)) {
                        selectPlatform(false);
                        savePlatform(AbstractActivity.this, "SelectedDAcademy");
                        HowToAcademyActivity.start(AbstractActivity.this, 0L);
                        finish();
                    }
                }
            });

        } else {
            setPlatformsVisible(false);
        }

        // Configure the Settings icon
        ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        if (addPlatformsSelection) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (settingsDialog == null) {
                        settingsDialog = new SettingsWindow(AbstractActivity.this, menuId);
                    }
                    settingsDialog.show2();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the header.
            settingsButton.setVisibility(View.INVISIBLE);
        }
    }

    public final void setPlatformsVisible(boolean visible) {
        platformsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void selectPlatform(boolean isCVP) {
        cvpButton.setSelected(isCVP);
        academyButton.setSelected(!isCVP);
    }

    public final SettingsWindow getSettingsDialog() {
        return settingsDialog;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void savePlatform(Activity activity, String platform) {
        // Save the Selected Platform in Preferences
        final SharedPreferences preferences = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SelectPlatform", platform);
        editor.apply();
    }
}
