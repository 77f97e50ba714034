/*
 * Shows two carousels of HSSE safety rules, life-saving rules and other safety rules, built from
 * the first Hsse record in HsseRepository, and leaves for the next screen when the done button is
 * tapped. setUpContent binds the views and listeners, then either builds the carousels at once or
 * shows a loading view. In the loading case a background thread waits up to 90 seconds for
 * HsseSync and then builds on the UI thread. Building always runs hasValidHsse, setupRules,
 * setupCarousel, setupOtherRules and ensureHsseComplete in that order, because each step reads
 * fields filled by the one before. Arrow taps, swipes and the public show methods all record time
 * on the current rule, move, restart the rule timer and record a view.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;
import com.cynovia.commercial.sales.cvp.serviceapi.library.HsseCompleteSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.HsseSync;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.carrousel.CarrouselRule;
import com.cynovia.commercial.sales.cvp.ui.hsse.carrousel.HsseCarrouselView;
import com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules.SafetyRuleCarousel;
import com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules.SafetyRuleData;
import com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules.SafetyRuleView;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DimensionUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HsseActivity extends AbstractActivity {

    /**
     * Life-saving rules sorted by their order value, filled by setupRules and handed to the
     * carousel view built in setupCarousel.
     */
    private List<CarrouselRule> lifeSavingRules;
    /**
     * Assigned only when the runnable posted in setupCarousel runs, so it holds no carousel until
     * then; the life-saving arrow and swipe paths call into it.
     */
    HsseCarrouselView lifeSavingRulesAdapter;

    /**
     * Other safety rules sorted by order; its size decides whether the other-rules arrows are
     * shown and whether swipes move that carousel.
     */
    private List<SafetyRuleData> otherRules;
    SafetyRuleCarousel otherRulesAdapter;
    /**
     * One listener and one detector serve both carousel containers; each touch listener sets the
     * target view first, so onFling knows which carousel the gesture belongs to.
     */
    SwipeListener swipeListener;
    GestureDetector gestureDetector;
    private ImageView doneButton;
    RelativeLayout loaderContainer;
    ImageView loader;
    MGTextView messageView;
    LinearLayout mainContainer;
    private Animation loadingAnimation;

    private MGTextView lifeSavingRulesSectionTitle;
    private MGTextView lifeSavingRulesTitle;
    private RelativeLayout lifeSafetyCarouselContainer;
    private ImageView lifeSafetyLeftArrow;
    private ImageView lifeSafetyRightArrow;

    private RelativeLayout otherSafetyRulesContainer;
    private ImageView otherSafetyLeftArrow;
    private ImageView otherSafetyRightArrow;

    /**
     * Set as a side effect of hasValidHsse and read by setupRules, so hasValidHsse must run before
     * any build step.
     */
    private Hsse hsseData;
    /**
     * Millisecond timestamps from System.currentTimeMillis: time on screen, and the time the
     * current rule in each carousel became visible.
     */
    long screenStartTime;
    long lifeSavingStartTime;
    long otherRulesStartTime;

    /**
     * Used when this screen sits in a flow: ActivityToGo names the screen the done button opens,
     * and StartTime is passed on unchanged. The "share" extra is put as null, so the targets that
     * read it as a ShareObject receive null.
     */
    public static void start(Activity from, long startTime, String activityToGo) {
        Intent intent = new Intent(from, HsseActivity.class);
        intent.putExtra("share", (Parcelable) null);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("ActivityToGo", activityToGo);
        from.startActivity(intent);
    }

    /**
     * Only the FromSettings flag is set, so the done button just finishes and returns to the
     * caller.
     */
    public static void startFromSettings(Activity from) {
        Intent intent = new Intent(from, HsseActivity.class);
        intent.putExtra("FromSettings", true);
        from.startActivity(intent);
    }

    /**
     * Binds every view, wires the done button, arrows and swipe handling, then picks one of three
     * paths. If a sync is already running, it waits for it. If no sync is running and valid data
     * is stored, it builds at once. Otherwise it starts a sync itself and waits for that.
     */
    @Override
    protected void setUpContent() {
        setContentView(R.layout.activity_hsse);

        doneButton = (ImageView) findViewById(R.id.hsseDoneButton);
        loaderContainer = (RelativeLayout) findViewById(R.id.hsseLoaderContainer);
        loader = (ImageView) findViewById(R.id.hsseLoader);
        messageView = (MGTextView) findViewById(R.id.hsseMessage);
        mainContainer = (LinearLayout) findViewById(R.id.hsseMainContainer);

        // Life Saving Rules elements
        this.lifeSavingRulesSectionTitle = (MGTextView) findViewById(R.id.hsseLifeSavingRulesSectionTitle);
        this.lifeSavingRulesTitle = (MGTextView) findViewById(R.id.hsseLifeSavingRulesTitle);
        this.lifeSafetyCarouselContainer = (RelativeLayout) findViewById(R.id.hsseLifeSafetyRulesCarrouselContainer);
        this.lifeSafetyLeftArrow = (ImageView) findViewById(R.id.hsseLifeSafetyRulesLeftArrow);
        this.lifeSafetyRightArrow = (ImageView) findViewById(R.id.hsseLifeSafetyRulesRightArrow);

        // Other Safety Rules elements
        this.otherSafetyRulesContainer = (RelativeLayout) findViewById(R.id.hsseOtherSafetyRulesContainer);
        this.otherSafetyLeftArrow = (ImageView) findViewById(R.id.hsseOtherSafetyRulesLeftArrow);
        this.otherSafetyRightArrow = (ImageView) findViewById(R.id.hsseOtherSafetyRulesRightArrow);

        swipeListener = new SwipeListener();
        gestureDetector = new GestureDetector(this, swipeListener);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screen time is measured from screenStartTime, which refreshContent sets.
                AnalyticsTracker.trackHsseTimeTrack(System.currentTimeMillis() - screenStartTime);
                Bundle bundle = getIntent().getExtras();
                // A FromSettings launch only finishes. Otherwise the next screen is chosen by
                // ActivityToGo; a value matching none of the three cases does nothing, and the
                // screen stays open.
                if (bundle.getBoolean("FromSettings", false)) {
                    finish();
                } else {
                    String activityToGo = bundle.getString("ActivityToGo");
                    switch (activityToGo) {
                        case "FolderActivity":
                            FolderActivity.start(HsseActivity.this, (ShareObject) bundle.get("share"), bundle.getLong("StartTime"));
                            break;
                        case "SelectPlatformActivity":
                            SelectPlatformActivity.start(HsseActivity.this, (ShareObject) bundle.get("share"), bundle.getLong("StartTime"));
                            break;
                        case "HowToAcademyActivity":
                            HowToAcademyActivity.start(HsseActivity.this, bundle.getLong("StartTime"));
                            break;
                    }
                }
            }
        });

        // Life Saving Rules Setup Carrousel Left Arrow Listener
        this.lifeSafetyLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canAnimate blocks a new slide while one is still running, so time is not
                // recorded twice for the same rule.
                if (lifeSavingRulesAdapter.canAnimate()) {
                    // Order matters: reading time is charged to the rule still shown, then the
                    // carousel moves, the timer restarts and a view is recorded for the newly
                    // shown rule.
                    lifeSavingRulesAdapter.trackReadingTime(lifeSavingStartTime);
                    lifeSavingRulesAdapter.showPrevious();
                    lifeSavingStartTime = System.currentTimeMillis();
                    lifeSavingRulesAdapter.trackRuleView();
                }
            }
        });

        // Life Saving Rules Setup Carrousel Right Arrow Listener
        this.lifeSafetyRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the left arrow, moving forward with showNext.
                if (lifeSavingRulesAdapter.canAnimate()) {
                    lifeSavingRulesAdapter.trackReadingTime(lifeSavingStartTime);
                    lifeSavingRulesAdapter.showNext();
                    lifeSavingStartTime = System.currentTimeMillis();
                    lifeSavingRulesAdapter.trackRuleView();
                }
            }
        });

        // Life Saving Rules Setup Carrousel Swipe Listeners
        this.lifeSafetyCarouselContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The target is set before the event reaches the detector, so a fling that ends
                // this gesture is routed to the life-saving carousel.
                swipeListener.setTargetView(v);
                // Because SwipeListener.onDown returns true, the detector reports the down event
                // as handled, so the container keeps receiving the rest of the gesture.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Other Safety Rules Setup Carrousel Swipe Listeners
        this.otherSafetyRulesContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same routing for the other-rules container; the detector and listener are shared
                // with the life-saving container.
                swipeListener.setTargetView(v);
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Other Safety Rules Setup Carrousel Left Arrow
        this.otherSafetyLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves with swipeToNext, the same call a left-to-right fling makes through
                // showPreviousOtherRule. There is no size check here because setupOtherRules hides
                // the arrows when there is at most one rule.
                if (otherRulesAdapter.isReady()) {
                    otherRulesAdapter.trackViewTime(otherRulesStartTime);
                    otherRulesAdapter.swipeToNext();
                    otherRulesStartTime = System.currentTimeMillis();
                    otherRulesAdapter.trackView();
                }
            }
        });

        // Other Safety Rules Setup Carrousel Right Arrow
        this.otherSafetyRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves with swipeToPrevious, matching a right-to-left fling through
                // showNextOtherRule.
                if (otherRulesAdapter.isReady()) {
                    otherRulesAdapter.trackViewTime(otherRulesStartTime);
                    otherRulesAdapter.swipeToPrevious();
                    otherRulesStartTime = System.currentTimeMillis();
                    otherRulesAdapter.trackView();
                }
            }
        });

        // Check if it's already syncing when this activity is created
        if (HsseSync.isSyncing()) {
            // Wait for the running sync for max 1.5 minutes
            final long deadline = System.currentTimeMillis() + 90 * 1000;
            // The deadline is now plus 90 * 1000 = 90000 ms. showLoading hides the main content
            // and starts the spinner before the waiting thread begins.
            showLoading();
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // The loop re-checks the sync flag with no pause and exits when the sync ends
                    // or the deadline passes, whichever comes first. After either exit,
                    // hasValidHsse decides what is shown.
                    while (HsseSync.isSyncing() && deadline >= System.currentTimeMillis()) {
                        // Wait for sync to complete before loading data
                    }
                    // Views may only be changed on the UI thread, so the result is handled through
                    // the loader view's post queue and not on this worker thread.
                    loader.post(new Runnable(){
                        @Override
                        public void run() {
                            // The repository is read again here, so data stored by the sync, even
                            // one that outlived the deadline, is picked up if present.
                            if (hasValidHsse()) {
                                setupRules();
                                setupCarousel();
                                setupOtherRules();
                                ensureHsseComplete();

                                // Three 300 ms fades run together: the loader and message fade out
                                // and the main content fades in. Each visibility change is applied
                                // in onAnimationEnd, so the view stays in place while it fades.
                                Animation downloadFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                downloadFadeOut.setDuration(300);
                                downloadFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loaderContainer.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                loaderContainer.startAnimation(downloadFadeOut);
                                // Stops the infinitely repeating spinner started in showLoading.
                                loader.clearAnimation();

                                Animation textFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                textFadeOut.setDuration(300);
                                textFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        messageView.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                messageView.startAnimation(textFadeOut);

                                Animation mainFadeIn = new AlphaAnimation(0.0f, 1.0f);
                                mainFadeIn.setDuration(300);
                                mainFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) { }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mainContainer.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                mainContainer.startAnimation(mainFadeIn);
                            } else {
                                // Failure path: the loader fades out as on success, but the main
                                // content stays hidden and the message view is kept to show the
                                // alert text.
                                Animation downloadFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                downloadFadeOut.setDuration(300);
                                downloadFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loaderContainer.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                loaderContainer.startAnimation(downloadFadeOut);
                                loader.clearAnimation();

                                Animation textFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                textFadeOut.setDuration(300);
                                textFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        messageView.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                messageView.startAnimation(textFadeOut);
                                // Cancels the message fade-out started just above, so the message
                                // view stays on screen for the alert text set next.
                                messageView.clearAnimation();
                                mainContainer.setVisibility(View.GONE);
                                messageView.setText(getString(R.string.hsse_alert_view_message));
                                messageView.setVisibility(View.VISIBLE);

                                // Track System Error
                                AnalyticsTracker.trackHsseEvent(R.string.track_hsse_system_error_sc, R.string.track_hsse_error, R.string.track_hsse_system_error, null);
                            }
                        }
                    });
                }
            }).start();
        } else {
            // No sync is running, so stored data is used at once on the UI thread without showing
            // the loading view.
            if (hasValidHsse()) {
                setupRules();
                setupCarousel();
                setupOtherRules();
                ensureHsseComplete();
            } else {
                // Download HSSE data and wait for it for max 1.5 minutes
                final long deadline = System.currentTimeMillis() + 90 * 1000;
                // Same 90000 ms deadline as above. This time the worker thread starts the sync
                // itself and then polls isSyncing until it turns false or the deadline passes.
                showLoading();
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        HsseSync.syncHsse(HsseActivity.this);
                        while (HsseSync.isSyncing() && deadline >= System.currentTimeMillis()) {
                            // Wait for sync to complete before loading data
                        }
                        // Result handling is the same as in the already-syncing path: success
                        // builds the carousels and fades them in, failure shows the alert message
                        // and tracks a system error.
                        loader.post(new Runnable(){
                            @Override
                            public void run() {
                                if (hasValidHsse()) {
                                    setupRules();
                                    setupCarousel();
                                    setupOtherRules();
                                    ensureHsseComplete();

                                    Animation downloadFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                    downloadFadeOut.setDuration(300);
                                    downloadFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {}
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            loaderContainer.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                    });
                                    loaderContainer.startAnimation(downloadFadeOut);
                                    loader.clearAnimation();

                                    Animation textFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                    textFadeOut.setDuration(300);
                                    textFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            messageView.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                    });
                                    messageView.startAnimation(textFadeOut);

                                    Animation mainFadeIn = new AlphaAnimation(0.0f, 1.0f);
                                    mainFadeIn.setDuration(300);
                                    mainFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            mainContainer.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    mainContainer.startAnimation(mainFadeIn);
                                } else {
                                    Animation downloadFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                    downloadFadeOut.setDuration(300);
                                    downloadFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {}
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            loaderContainer.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                    });
                                    loaderContainer.startAnimation(downloadFadeOut);
                                    loader.clearAnimation();

                                    Animation textFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                    textFadeOut.setDuration(300);
                                    textFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            messageView.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                    });
                                    messageView.startAnimation(textFadeOut);
                                    messageView.clearAnimation();
                                    mainContainer.setVisibility(View.GONE);
                                    messageView.setText(getString(R.string.hsse_alert_view_message));
                                    messageView.setVisibility(View.VISIBLE);

                                    // Track System Error
                                    AnalyticsTracker.trackHsseEvent(R.string.track_hsse_system_error_sc, R.string.track_hsse_error, R.string.track_hsse_system_error, null);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    protected void refreshContent() {
        // All three timers restart from the same moment, so screen time and the first rule's
        // reading time both count from here.
        super.refreshContent();
        screenStartTime = System.currentTimeMillis();
        lifeSavingStartTime = System.currentTimeMillis();
        otherRulesStartTime = System.currentTimeMillis();
    }

    /**
     * Only the first stored record is checked. It is valid when it has more than 2 life-saving
     * rules and at least 1 other rule: 3 and 1 gives true, 2 and 5 gives false. hsseData is set to
     * that first record even when the result is false.
     */
    boolean hasValidHsse() {
        boolean enabled = false;
        Hsse[] hsses = HsseRepository.getAllWithRules();
        if (hsses != null && hsses.length > 0 && hsses[0] != null) {
            hsseData = hsses[0];
            if (hsseData.getHsseRules() != null && hsseData.getHsseRules().size() > 2
                    && hsseData.getHsseOtherRules() != null && hsseData.getHsseOtherRules().size() > 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Completion is uploaded only while the user setting is not yet marked complete. This runs
     * after every successful build, so the setting check keeps repeat visits from uploading again.
     */
    static void ensureHsseComplete() {
        if (!UserSettingsRepo.get().isHsseComplete()) {
            HsseCompleteSync.uploadHsseComplete();
        }
    }

    /**
     * Turns hsseData into the two display lists. It depends on hasValidHsse having set hsseData
     * first, and it must run before setupCarousel and setupOtherRules read the lists.
     */
    void setupRules() {

        // Setup Life Saving Rules data
        this.lifeSavingRulesTitle.setText(hsseData.getDescription());

        this.lifeSavingRules = new ArrayList<>();

        for (HsseRule lifeSavingRule : hsseData.getHsseRules()) {
            CarrouselRule rule = new CarrouselRule(HsseActivity.this, lifeSavingRule);
            this.lifeSavingRules.add(rule);
        }

        // Ascending by order, using the subtraction result as the sign: orders 1 and 3 give -2, so
        // order 1 comes first. Collections.sort is stable, so rules with equal order keep their
        // stored order.
        Collections.sort(this.lifeSavingRules, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                CarrouselRule rule1 = (CarrouselRule) o1;
                CarrouselRule rule2 = (CarrouselRule) o2;
                return rule1.getOrder() - rule2.getOrder();
            }
        });

        // Setup Other Safety Rules data
        this.otherRules = new ArrayList<>();

        for (HsseOtherRule otherRule : hsseData.getHsseOtherRules()) {
            SafetyRuleData otherRuleData = new SafetyRuleData(HsseActivity.this, otherRule);
            this.otherRules.add(otherRuleData);
        }

        // Same ascending order rule for the other safety rules.
        Collections.sort(this.otherRules, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                SafetyRuleData rule1 = (SafetyRuleData) o1;
                SafetyRuleData rule2 = (SafetyRuleData) o2;
                return rule1.getOrder() - rule2.getOrder();
            }
        });
    }

    /**
     * The carousel view is created in a runnable posted to its container, so it is added only when
     * that runnable runs on the UI thread. Until then lifeSavingRulesAdapter keeps its previous
     * value.
     */
    void setupCarousel() {
        this.lifeSafetyCarouselContainer.post(new Runnable() {
            @Override
            public void run() {
            // Setup Carrousel Adapter
            lifeSavingRulesAdapter = new HsseCarrouselView(HsseActivity.this, lifeSavingRules);
            // Width wraps the content and height is fixed at 200 dp, converted to pixels for this
            // device; CENTER_IN_PARENT centres it in the container.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DimensionUtils.dpToPx(getApplicationContext(), 200));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            lifeSavingRulesAdapter.setLayoutParams(params);
            lifeSafetyCarouselContainer.addView(lifeSavingRulesAdapter);
            }
        });
    }

    void setupOtherRules() {
        // Setup Other Carrousel Adapter
        if (this.otherRules.size() <= 1) {
            this.otherSafetyLeftArrow.setVisibility(View.GONE);
            this.otherSafetyRightArrow.setVisibility(View.GONE);
        }

        // The carousel receives the container and the sorted list; the other-rules arrow and swipe
        // handlers call into this object.
        otherRulesAdapter = new SafetyRuleCarousel(HsseActivity.this, otherSafetyRulesContainer, otherRules);
    }

    /**
     * Puts the screen in its waiting state: content hidden, downloading text and loader shown, and
     * the spinner repeating with no end. The posted result handlers stop the spinner with
     * loader.clearAnimation.
     */
    private void showLoading() {
        mainContainer.setVisibility(View.GONE);
        messageView.setText(getString(R.string.hsse_downloading));
        messageView.setVisibility(View.VISIBLE);
        loaderContainer.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loader.startAnimation(loadingAnimation);
    }

    /**
     * Applies the same validity rule as hasValidHsse (more than 2 life-saving rules and at least 1
     * other rule in the first record). It is static and leaves hsseData untouched, so it can run
     * without an instance of this screen.
     */
    public static boolean isHsseAvailable() {
        boolean enabled = false;
        Hsse[] hsses = HsseRepository.getAllWithRules();
        if (hsses != null && hsses.length > 0 && hsses[0] != null) {
            Hsse hsse = hsses[0];
            if (hsse.getHsseRules() != null && hsse.getHsseRules().size() > 2
                    && hsse.getHsseOtherRules() != null && hsse.getHsseOtherRules().size() > 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are only forwarded to SafetyRuleView for tracking;
        // super.onActivityResult is not called.
        SafetyRuleView.trackActivityResult(requestCode, resultCode);
    }

    /**
     * Reached from a right-to-left fling on the life-saving container and runs the same
     * time-charging sequence as the right arrow; canAnimate blocks a move while a slide is still
     * running.
     */
    public void showNextLifeSavingRule() {
        if (this.lifeSavingRulesAdapter.canAnimate()) {
            lifeSavingRulesAdapter.trackReadingTime(lifeSavingStartTime);
            lifeSavingRulesAdapter.showNext();
            lifeSavingStartTime = System.currentTimeMillis();
            lifeSavingRulesAdapter.trackRuleView();
        }
    }

    /**
     * A right-to-left fling calls swipeToPrevious, the same move as the right arrow. The size
     * check blocks movement and tracking when there is only one rule.
     */
    public void showNextOtherRule() {
        if (this.otherRulesAdapter.isReady() && this.otherRules.size() > 1) {
            otherRulesAdapter.trackViewTime(otherRulesStartTime);
            otherRulesAdapter.swipeToPrevious();
            otherRulesStartTime = System.currentTimeMillis();
            otherRulesAdapter.trackView();
        }
    }

    /**
     * Reached from a left-to-right fling and runs the same sequence as the left life-saving arrow.
     */
    public void showPreviousLifeSavingRule() {
        if (this.lifeSavingRulesAdapter.canAnimate()) {
            lifeSavingRulesAdapter.trackReadingTime(lifeSavingStartTime);
            lifeSavingRulesAdapter.showPrevious();
            lifeSavingStartTime = System.currentTimeMillis();
            lifeSavingRulesAdapter.trackRuleView();
        }
    }

    /**
     * A left-to-right fling calls swipeToNext, the same move as the left arrow, with the same
     * single-rule guard as showNextOtherRule.
     */
    public void showPreviousOtherRule() {
        if (this.otherRulesAdapter.isReady() && this.otherRules.size() > 1) {

            otherRulesAdapter.trackViewTime(otherRulesStartTime);
            otherRulesAdapter.swipeToNext();
            otherRulesStartTime = System.currentTimeMillis();
            otherRulesAdapter.trackView();
        }
    }

    /**
     * Turns horizontal flings into carousel moves. Which carousel moves depends on the view last
     * passed to setTargetView.
     */
    final class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling needs more than 120 px of horizontal travel and a horizontal speed above 200 px
         * per second. Moving 150 px at 300 px/s qualifies; moving 100 px does not, at any speed.
         */
        private final float SWIPE_MIN_DISTANCE = 120f;
        private final float SWIPE_THRESHOLD_VELOCITY = 200f;

        private View targetView;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception thrown while handling the fling is discarded, and the method falls
            // through to return false.
            try {
                // Ignore mostly vertical swipes
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                {
                    return false;
                }

                // Swipe right to left
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    if (targetView.getId() == R.id.hsseLifeSafetyRulesCarrouselContainer) {
                        showNextLifeSavingRule();
                    } else if (targetView.getId() == R.id.hsseOtherSafetyRulesContainer) {
                        showNextOtherRule();
                    }
                }
                // Swipe left to right
                else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    if (targetView.getId() == R.id.hsseLifeSafetyRulesCarrouselContainer) {
                        showPreviousLifeSavingRule();
                    } else if (targetView.getId() == R.id.hsseOtherSafetyRulesContainer) {
                        showPreviousOtherRule();
                    }
                }
            }

            catch (Exception e)
            {
                // Nothing
            }
            // Returns false even after a move, and the touch listener passes this value back for
            // the event that ended the fling.
            return false;
        }

        /**
         * Called by both containers' touch listeners before each event, so the view from the
         * latest touch decides the routing in onFling.
         */
        public void setTargetView(View view) {
            this.targetView = view;
        }
    }
}
