/*
 * Shows a grid of six fixed stages, from prepare to close, each with a title, a description, a
 * header colour and a text colour. Tapping a tile tracks the click and opens AcademyActivity with
 * the tile's zero-based position, then finishes this screen. The close button instead opens
 * AcademyActivity with the start time received in the intent. The sections are built once in
 * setUpContent and passed to HowToAdapter as an array, so list order is grid order.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.howto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.ui.academy.AcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HowToAcademyActivity extends AbstractActivity {

    private UserSettings userSettings3;

    /**
     * Order here is both the display order and the position handed to AcademyActivity.
     */
    private List<HowToSection> sections = new ArrayList<>();

    /**
     * Read from the intent and forwarded unchanged when the screen is closed.
     */
    private long startTime;

    public static void start(Activity currentActivity, long startTime) {
        Intent intent = new Intent(currentActivity,
                HowToAcademyActivity.class);
        intent.putExtra("StartTime", startTime);
        currentActivity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.activity_howto_academy);

        int contentHeight = (int) (0.6f * DeviceInfo.getScreenWidth());
        userSettings3 = UserSettingsRepo.get();
        super.setUpHeader(userSettings3, contentHeight, true, true,
                R.color.grey_buttons_grey_d9d9d9);

        // Requires the "StartTime" extra that start always sets.
        startTime = getIntent().getExtras().getLong("StartTime");

        // The background is passed as a colour resource id because the adapter applies it with
        // setBackgroundResource. The text colour is resolved to a colour value because the adapter
        // applies it with setTextColor.
        HowToSection prepare = new HowToSection(getString(R.string.prepare), getString(R.string.dacademy_home_prepare),
                R.color.yellow_grey_fbce07, getResources().getColor(R.color.grey_weak_404040));
        sections.add(prepare);
        HowToSection understand = new HowToSection(getString(R.string.understand), getString(R.string.dacademy_home_understand),
                R.color.purple_641964, getResources().getColor(R.color.white_ffffff));
        sections.add(understand);
        HowToSection develop = new HowToSection(getString(R.string.develop), getString(R.string.dacademy_home_develop),
                R.color.blue_cyan_006699, getResources().getColor(R.color.white_ffffff));
        sections.add(develop);
        HowToSection show = new HowToSection(getString(R.string.show), getString(R.string.dacademy_home_show),
                R.color.red_dd1d21, getResources().getColor(R.color.white_ffffff));
        sections.add(show);
        HowToSection negotiate = new HowToSection(getString(R.string.negotiate), getString(R.string.dacademy_home_negotiate),
                R.color.blue_dark_034c88, getResources().getColor(R.color.white_ffffff));
        sections.add(negotiate);
        HowToSection close = new HowToSection(getString(R.string.close), getString(R.string.dacademy_home_close),
                R.color.green_008443, getResources().getColor(R.color.white_ffffff));
        sections.add(close);

        GridView gridView = (GridView) findViewById(R.id.gridViewHowTo);
        HowToAdapter adapter = new HowToAdapter(this, sections.toArray(new HowToSection[sections.size()]));
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tracking label is formatted with position + 1 in the English locale, so the
                // third tile reports 3.
                AnalyticsTracker.trackEvent(getString(R.string.track_dacademy_home), getString(R.string.track_user_interaction),
                        String.format(Locale.ENGLISH, getString(R.string.track_click_sales_link), position + 1), "");
                // Finishing here means this screen is not left underneath AcademyActivity.
                AcademyActivity.start(HowToAcademyActivity.this, position);
                finish();
            }
        });
    }

    @Override
    protected final void refreshContent() {
        super.refreshContent();
        AnalyticsTracker.trackUserRole(userSettings3.getBranchName(), "dacademy");
    }

    /**
     * Tracks the click and then opens AcademyActivity with the original start time.
     */
    public void onClick_HowToClose(View view) {
        AnalyticsTracker.trackEventByResources(R.string.track_dacademy_home, R.string.track_user_interaction,
                R.string.track_click_next, null);
        AcademyActivity.start(this, startTime);
        finish();
    }

    /**
     * Holds one tile's data; backgroundColor is a resource id, while textColor is an already
     * resolved colour value.
     */
    final class HowToSection {

        private String title;
        private String description;
        private int backgroundColor;
        private int textColor;

        public HowToSection(String title, String description, int backgroundColor, int textColor) {
            this.title = title;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.description = description;
        }

        public final String getTitle() {
            return title;
        }

        public final String getDescription() {
            return description;
        }

        public final int getBackgroundColor() {
            return backgroundColor;
        }

        public final int getTextColor() {
            return textColor;
        }

    }
}
