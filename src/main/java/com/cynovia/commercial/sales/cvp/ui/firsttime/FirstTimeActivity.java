/*
 * Runs a first-launch wizard in which the user picks tags from a series of category steps and then
 * submits them to the "user/me" endpoint. On setup, if the network is up, SyncTask syncs the
 * category and tag resources, and the WizardCallback's onWizardsLoaded builds the pager, adapter
 * and indicator. The skip button builds the same pager from cached wizards instead. Both paths
 * write the shared fields viewPager, wizardAdapter, pageIndicator and categoryNames, which the
 * next and close handlers, buildSubmitJson and propagateParentSelection read afterwards. On the
 * last step, a selection plus a tap on next sends the JSON, and the activity finishes from the
 * response handler's onFinish.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lib.android.animation.flip.FlipAnimator;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.video.VideoStreamingActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of setUpContent does all of the wiring, so the fields below stay null until it runs,
 * and some stay null until a wizard pager has been built.
 */
public class FirstTimeActivity extends AbstractActivity {

    MGButton nextButton, skipButton, closeButton;
    TextView stepTextView;
    ViewPager viewPager;
    WizardPagerAdapter wizardAdapter;
    CirclePageIndicator pageIndicator;
    /**
     * Upper-cased category names kept in the same order as the wizards array, so entry i labels
     * page i.
     */
    String[] categoryNames;
    TextView categoryNameView;
    FirstTimeFlow wizardLoader;
    private View statusView;
    private View formView;
    private ImageView loaderImage;
    ViewAnimator viewFlipper;


    /**
     * Replaced with a freshly loaded animation each time selectPlatform(true) runs.
     */
    private Animation progressAnimation;

    /**
     * Packs the share object and start time as extras under the keys "share" and "StartTime"
     * before launching.
     */
    public static void startWithShare(Activity activity, ShareObject shareObject, long startTime) {
        Intent intent = new Intent(activity, FirstTimeActivity.class);
        intent.putExtra("share", shareObject);
        intent.putExtra("StartTime", startTime);
        activity.startActivity(intent);
    }

    /**
     * The "SkipTutorial" extra set here is read at the end of setUpContent to show the flipper's
     * second child straight away.
     */
    public static void startSkipTutorial(Activity activity) {
        Intent intent = new Intent(activity, FirstTimeActivity.class);
        intent.putExtra("SkipTutorial", true);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.firsttime_activity);

        wizardLoader = new FirstTimeFlow(this);
        statusView = findViewById(R.id.statusView);
        formView = findViewById(R.id.formView);
        progressAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        loaderImage = (ImageView) findViewById(R.id.loader);
        viewFlipper = (ViewAnimator) findViewById(R.id.viewFlipper);
        LinearLayout linearHowToUseApp = (LinearLayout) findViewById(R.id.linearHowToUseApp);
        LinearLayout linearFirstTime = (LinearLayout) findViewById(R.id.linearFirstTime);
        // Registering a listener, even an empty one, makes each of these views clickable, so taps
        // on them are consumed here.
        viewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

        linearHowToUseApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        linearFirstTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        nextButton = (MGButton) findViewById(R.id.nextButton);
        // Stays disabled until the adapter's b() override finds a selection on the current step.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click submits only when viewPager.b() equals the last step index and that
                // step's adapter has a selection; any other click moves the pager one past
                // viewPager.b().
                if (viewPager.b() == wizardLoader.getLastStepIndex()
                        && wizardAdapter.getAdapters()[wizardLoader.getLastStepIndex()].hasSelection()) {
                    // Disabling before the request means a second tap cannot send another submit;
                    // in the shown code only the no-network branch turns the button back on.
                    nextButton.setEnabled(false);
                    selectPlatform(true);
                    // The activity finishes only from onFinish; with no network an alert is
                    // shown and the wizard stays open.
                    if (ApiRequests.isNetworkAvailable())
                        ApiRequests.putJson("user/me", buildSubmitJson(), new UserSettingsResponseHandler(wizardLoader, new FirstTimeFlow.LoadCallback() {
                            @Override
                            public void onStart() {
                                selectPlatform(true);
                            }

                            @Override
                            public void onFinish() {
                                FirstTimeActivity.this.finish();
                            }
                        }));
                    else {
                        DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, FirstTimeActivity.this);
                        nextButton.setEnabled(true);
                    }
                    // Restores the form as soon as the request has been issued or refused; the
                    // handler's onStart can switch back to the progress view.
                    selectPlatform(false);
                    return;
                }
                viewPager.a(viewPager.b() + 1);
            }
        });


        closeButton = (MGButton) findViewById(R.id.closeButtonFirstTime);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one from viewPager.b(); the button is enabled only while
                // viewPager.b() is above zero and is hidden at position 0 by the page listener.
                viewPager.a(viewPager.b() - 1);
                viewPager.a().b();
            }
        });
        ImageView imageViewVideoTutorial = (ImageView) findViewById(R.id.imageViewVideoTutorial);
        imageViewVideoTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Without a network a toast replaces the video screen, so nothing is launched
                // offline.
                if (ApiRequests.isNetworkAvailable())
                    VideoStreamingActivity.start(FirstTimeActivity.this, false);
                else
                    ToastUtils.showLongToast(R.string.no_internet);
            }
        });

        skipButton = (MGButton) findViewById(R.id.buttonSkipTutorial);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Wizard data is still being loaded
                if (StepWizardRepo.isEmpty() || CategoryI18nCache.isEmpty() || TagI18nCache.isEmpty()) {
                    // Left enabled so the user can tap again once the step, category and tag
                    // caches have filled.
                    skipButton.setEnabled(true);
                    ToastUtils.showLongToast(R.string.loading_wait);
                    return;
                }
                // Disabled before the flip so the pager is built only once from this handler.
                skipButton.setEnabled(false);
                FlipAnimator.flip(viewFlipper, FlipAnimator.Direction.RIGHT_LEFT);

                // Must run before getWizards so that the array read next comes from the cache.
                wizardLoader.loadCachedWizards();

                final StepWizard[] wizards = wizardLoader.getWizards();

                // Builds one name per wizard; for example, two steps whose categories are named
                // "Brand" and "Region" give {"BRAND", "REGION"}.
                List<String> temp = new ArrayList<>();
                for (StepWizard step : wizards) {
                    temp.add(CategoryRepo.getById(step.getCategoryId()).getName().toUpperCase());
                }
                categoryNames = temp.toArray(new String[temp.size()]);
                categoryNameView = (TextView) findViewById(R.id.textViewCategoryName);
                stepTextView = (TextView) findViewById(R.id.stepText);

                viewPager = (ViewPager) findViewById(R.id.viewPager);
                viewPager.b(wizards.length);

                // The b() override recomputes the step chrome. Next is enabled when the current
                // step has a selection and either viewPager.b() + 1 is below viewPager.a().a() or
                // this is the last step with a selection. For example, with last step index 2 and
                // viewPager.b() at 2 with a selection, the second test holds, so next is enabled
                // and reads FINISH. The override also sets the close button, the category name and
                // the prompt text, choosing the multi-select wording when the step allows several
                // tags, and then calls super.b().
                wizardAdapter = new WizardPagerAdapter(wizards, FirstTimeActivity.this) {
                    @Override
                    public void b() {
                        pageIndicator.a(viewPager);
                        boolean hasSelection = wizardAdapter.getAdapters()[viewPager.b()].hasSelection();
                        nextButton.setEnabled(hasSelection && (viewPager.b() + 1 < viewPager.a().a()
                                || viewPager.b() == wizardLoader.getLastStepIndex()
                                && wizardAdapter.getAdapters()[wizardLoader.getLastStepIndex()].hasSelection()));

                        boolean isLastWizard = viewPager.b() == wizardLoader.getLastStepIndex();
                        nextButton.setText(isLastWizard ? getString(R.string.finish_upper) : getString(R.string.next_upper));

                        closeButton.setEnabled(viewPager.b() > 0);

                        categoryNameView.setText(categoryNames[viewPager.b()]);
                        stepTextView.setText(wizards[viewPager.b()].isMultiselect() ?
                                getString(R.string.choose_one_or_more_upper) : getString(R.string.choose_your_upper));
                        super.b();
                    }
                };
                viewPager.a(wizardAdapter);
                pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
                pageIndicator.a(viewPager);
                // Only the one-argument a callback acts. It copies the parent's choice into the
                // page at the given position, hides close on position 0 and sets the label to
                // NEXT, which wizardAdapter.b() then turns into FINISH on the last step.
                pageIndicator.a(new ViewPager.e() {


                    @Override
                    public void b(int arg0) {

                    }

                    @Override
                    public void a(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void a(int position) {
                        propagateParentSelection(position);
                        closeButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                        nextButton.setText(getString(R.string.next_upper));
                        wizardAdapter.b();
                    }

                });

            }
        });

        // Receives both sync outcomes: onStart and onSuccess swap the progress and form views,
        // onWizardsLoaded builds the pager, and onFinish shows the no-internet alert.
        FirstTimeFlow.WizardCallback wizardCallback = new FirstTimeFlow.WizardCallback() {
            @Override
            public void onStart() {
                selectPlatform(true);
            }

            @Override
            public void onSuccess() {
                selectPlatform(false);
            }

            @Override
            public void onWizardsLoaded(final StepWizard[] wizards) {
                List<String> temp = new ArrayList<>();
                for (StepWizard step : wizards) {
                    temp.add(CategoryRepo.getById(step.getCategoryId()).getName().toUpperCase());
                }
                categoryNames = temp.toArray(new String[temp.size()]);
                categoryNameView = (TextView) findViewById(R.id.textViewCategoryName);
                // Indexing element 0 needs at least one wizard; an empty array throws here before
                // the pager is built.
                categoryNameView.setText(categoryNames[0]);

                stepTextView = (TextView) findViewById(R.id.stepText);
                stepTextView.setText(wizards[0].isMultiselect() ?
                        getString(R.string.choose_one_or_more_upper) : getString(R.string.choose_your_upper));

                viewPager = (ViewPager) findViewById(R.id.viewPager);
                viewPager.b(wizards.length);
                // Same override as in the skip handler; the two copies must be changed together,
                // or the two entry paths will behave differently.
                wizardAdapter = new WizardPagerAdapter(wizards, FirstTimeActivity.this) {
                    @Override
                    public void b() {
                        pageIndicator.a(viewPager);
                        boolean hasSelection = wizardAdapter.getAdapters()[viewPager.b()].hasSelection();
                        nextButton.setEnabled(hasSelection && (viewPager.b() + 1 < viewPager.a().a()
                                || viewPager.b() == wizardLoader.getLastStepIndex()
                                && wizardAdapter.getAdapters()[wizardLoader.getLastStepIndex()].hasSelection()));

                        boolean isLastWizard = viewPager.b() == wizardLoader.getLastStepIndex();
                        nextButton.setText(isLastWizard ? getString(R.string.finish_upper) : getString(R.string.next_upper));

                        closeButton.setEnabled(viewPager.b() > 0);

                        categoryNameView.setText(categoryNames[viewPager.b()]);
                        stepTextView.setText(wizards[viewPager.b()].isMultiselect() ?
                                getString(R.string.choose_one_or_more_upper) : getString(R.string.choose_your_upper));
                        super.b();
                    }
                };
                viewPager.a(wizardAdapter);
                pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
                pageIndicator.a(viewPager);
                pageIndicator.a(new ViewPager.e() {


                    @Override
                    public void b(int arg0) {

                    }

                    @Override
                    public void a(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void a(int position) {
                        propagateParentSelection(position);
                        closeButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                        nextButton.setText(getString(R.string.next_upper));
                        wizardAdapter.b();
                    }

                });
            }

            @Override
            public void onFinish() {
                DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, FirstTimeActivity.this);
            }
        };

        // Only the category and tag resources are synced; offline, onFinish is called directly, so
        // the alert shows and no pager is built from this path.
        if (ApiRequests.isNetworkAvailable()) {
            SyncTask.syncTypes(new WizardSyncCallback(wizardLoader, wizardCallback), SyncResourceType.Category_Resource, SyncResourceType.Tag_Resource);
        } else
            wizardCallback.onFinish();


        // Shows child 1 without the flip animation and without running the skip handler, so the
        // pager here comes only from onWizardsLoaded.
        if (getIntent().getBooleanExtra("SkipTutorial", false)) {
            viewFlipper.setDisplayedChild(1);

        }
    }

    /**
     * Delegates to the adapter, so it needs a pager to have been built first.
     */
    public Tag getSelectedTag() {
        return wizardAdapter.getSelectedTag();
    }

    /**
     * Collects the selected tag ids from the adapter's list views through wizardLoader, and adds
     * "default_ou" only when the branch name equals "GC". A JSONException is swallowed, so the
     * object keeps whatever keys were put before the failing call.
     */
    JSONObject buildSubmitJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            ListView[] listViews = wizardAdapter.getListViews();
            JSONArray tagIds = wizardLoader.collectSelectedIds(listViews);
            jsonObject.put("tags", tagIds);
            String selectedBrand = UserSettingsRepo.get().getBranchName();
            if (selectedBrand.equals("GC")) {
                jsonObject.put("default_ou", wizardAdapter.getSelectedTag().getId());
            }
            // Integer division truncates milliseconds to whole seconds; for example, 12,345,678 ms
            // becomes 12,345.
            jsonObject.put("timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("wizard_complete", 1);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    /**
     * With true, hides the form and shows the status view with a new, endlessly repeating loader
     * animation; with false, it only swaps the views back.
     */
    private void selectPlatform(boolean start) {
        if (start) {
            formView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            progressAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
            progressAnimation.setRepeatCount(Animation.INFINITE);
            loaderImage.startAnimation(progressAnimation);
        } else {
            statusView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only on steps whose parent category id is not -1. It finds the parent's page through
     * indexOfCategory, and if that page has a selection it copies it in: all selected tags when
     * the parent is multi-select, otherwise a one-element array. For example, if page 0 is the
     * parent with two tags picked, the step at selectedPosition receives those two tags.
     * wizardAdapter.b() runs even when the parent has no selection, so the buttons are refreshed
     * either way.
     */
    public void propagateParentSelection(final int selectedPosition) {
        StepWizard[] wizards = wizardLoader.getWizards();
        if (wizards[selectedPosition].getParentCategoryId() != -1) {
            TagAdapter[] tagAdapters = wizardAdapter.getAdapters();
            ListView[] listViews = wizardAdapter.getListViews();
            int parentCategoryPosition = wizardAdapter.indexOfCategory(wizards[selectedPosition].getParentCategoryId());

            if (tagAdapters[parentCategoryPosition].hasSelection()) {
                if (wizards[parentCategoryPosition].isMultiselect()) {
                    Tag[] parentSelection = SelectionListAdapter.getSelectedTags(listViews[parentCategoryPosition]);
                    tagAdapters[selectedPosition].setSelectedTags(parentSelection);
                } else {
                    Tag parentSelection = SelectionListAdapter.getSelectedTag(listViews[parentCategoryPosition]);
                    tagAdapters[selectedPosition].setSelectedTags(new Tag[]{parentSelection});
                }
                tagAdapters[selectedPosition].notifyDataSetChanged();
            }
            wizardAdapter.b();
        }
    }

    /**
     * Walks every adapter after viewPager.b() and skips null slots. It clears the selection and
     * sets an empty tag array on each adapter whose parent category id equals selectedPosition,
     * and it notifies every non-null adapter after viewPager.b(), matched or not.
     */
    public void clearDependentSelections(final int selectedPosition) {
        TagAdapter[] adapters = wizardAdapter.getAdapters();
        for (int i = viewPager.b() + 1; i < adapters.length; i++) {
            TagAdapter adapter = adapters[i];
            if (adapter != null) {
                if (adapter.hasParentCategory() && selectedPosition == adapter.getParentCategoryId()) {
                    adapter.clearSelection();
                    adapter.setSelectedTags(new Tag[0]);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
