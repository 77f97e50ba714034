/*
 * Drives the two-step email-and-token sign-in screen and the static steps that finish a login. The
 * email page calls requestToken, and the token page calls loginWithCredentials. Both hand server
 * responses to LoginController handlers, which report back through LoginCallbacks to toggle the
 * loader and show errors. After login, checkLegalAndLogin may first show a blocking legal notice.
 * completeLogin then opens the first-time wizard, or runs a sync and routes through
 * navigateAfterLogin by the user's access flags. refreshContent reads views and the presenter that
 * setUpContent creates, so it must run after setUpContent.
 */
package com.cynovia.commercial.sales.cvp.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.s;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LegalCompleteSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.ui.views.NonSwipeableViewPager;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;
import com.urbanairship.push.k;
import com.urbanairship.r;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * App initiator activity responsible for user authentication of the app.
 */
public class LoginActivity extends AbstractActivity {

    private MGButton nextButton;
    private View rootView;
    private MGTextView titleLabel;
    private MGTextView emailMsgLabel, tokenMsgLabel;
    private MGTextView policyLabel;
    private LinearLayout languageLayout;

    /**
     * Email input.
     */
    EditText emailInput;

    /**
     * Token input.
     */
    EditText tokenInput;

    /**
     * Form view.
     */
    View formView;

    Button loginButton;

    View emailPage;

    View tokenPage;

    /**
     * Pager that holds the email page at index 0 and the token page at index 1, as mapped by the
     * adapter built in setUpContent.
     */
    NonSwipeableViewPager viewPager;

    ViewAnimator viewFlipper;

    Button requestTokenButton;

    ListView languageList;

    Animation loaderAnimation;

    ImageView loaderImage;

    /**
     * Created in setUpContent; every click handler and callback in this activity reads it, so none
     * of them may run before setUpContent.
     */
    LoginController presenter;

    /**
     * Loader container; setLoading shows it in place of formView while a request is in flight.
     */
    View statusView;

    /**
     * Static so that it outlives this activity instance; it is set when the legal dialog appears
     * and cleared on confirm or dismiss, and refreshContent checks it to re-show the dialog.
     */
    private static boolean legalDialogShown = false;
    /**
     * Arguments captured when the legal dialog is shown, so that refreshContent can rebuild the
     * same dialog with the same login data.
     */
    private static LoginArguments pendingLegalArgs = null;

    /**
     * Opens the login screen with a link whose "user" and "token" query parameters refreshContent
     * copies into the inputs, skipping straight to the token page.
     */
    public static void startWithUri(Activity activity, Uri uri, long startTime) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("prefill_uri", uri);
        intent.putExtra("start_time", startTime);
        activity.startActivity(intent);
    }

    /**
     * Opens the login screen carrying a shared file; the presenter reads the extras in
     * refreshContent.
     */
    public static void startWithShare(Activity activity, ShareObject share, long startTime) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("share", share);
        intent.putExtra("start_time", startTime);
        activity.startActivity(intent);
    }

    /**
     * App has been logged out because token expired.
     *
     * @param context Context to start activity.
     */
    public static void startTokenExpired(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("token_expired", true);
        // Unlike the other starters, the start time here is computed in seconds, not taken from
        // the caller.
        intent.putExtra("start_time", System.currentTimeMillis() / 1000);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear backstack
        context.startActivity(intent);
    }

    /**
     * Same as startTokenExpired but keeps the shared file and the caller's start time, and sets no
     * task flags, so the existing back stack stays.
     */
    public static void startTokenExpiredWithShare(Context context, ShareObject share, long startTime) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("token_expired", true);
        intent.putExtra("share", share);
        intent.putExtra("start_time", startTime);
        context.startActivity(intent);
    }

    /**
     * Check if legal policy popup needs to be shown before completing the login
     *
     * @param activity        where the login call is coming from
     * @param share           shared file
     * @param settings        the user settings after login
     * @param responseHandler listener for callback events
     * @param startTime       time of the call
     */
    public static void checkLegalAndLogin(final Activity activity, final ShareObject share, final UserSettings settings, final CvpResponseHandler responseHandler, final long startTime) {
        // The legal check applies only when the running package is the distributor build; any
        // other package goes straight to completeLogin.
        if (activity.getPackageName().equals("com.cynovia.sitibv.distributor.sales.cvp")) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("getPackageName", "NameNotFoundException");
            }
            // If package info could not be read, packageInfo stays null and login completes
            // without the legal dialog; otherwise the dialog blocks only users whose legal flag is
            // not yet complete.
            if (packageInfo != null && !settings.isLegalComplete()) {
                showLegalDialog(activity, share, settings, responseHandler, startTime);
                return;
            }
        }
        completeLogin(activity, share, settings, responseHandler, startTime);
    }

    private static void showLegalDialog(final Activity activity, final ShareObject share, final UserSettings settings, final CvpResponseHandler responseHandler, final long startTime) {
        // The localized "available here" text is placed into the configured policy link HTML and
        // appended to the message, so the dialog shows a clickable link.
        String available_here = activity.getString(R.string.available_here);
        String url = String.format(AppConfig.policyLinkHtml, available_here);
        Spanned dialogText = Html.fromHtml(activity.getString(R.string.legal_alert_message) + " " + url);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.legal_alert_title)
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.ok_upper), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the flag, records legal completion with the server,
                        // and only then continues the login, so completeLogin never runs while the
                        // notice is still unanswered.
                        legalDialogShown = false;
                        LegalCompleteSync.uploadLegalComplete();
                        completeLogin(activity, share, settings, responseHandler, startTime);
                        dialog.dismiss();
                    }
                }).create();
        // Any dismissal clears the flag, so refreshContent will not show the dialog again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                legalDialogShown = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Recorded on show rather than on create, so the flag and arguments reflect a
                // dialog that actually reached the screen.
                legalDialogShown = true;
                pendingLegalArgs = new LoginArguments(activity, share, settings, responseHandler, startTime);
            }
        });
        dialog.show();
        // The message view exists only after show(), so the link movement method must be set after
        // it; without it the policy link in the message would not respond to taps.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Finalizes the login process by registering the alias with Urban Airship, then either opening the first-time wizard or
     * syncing and navigating to the next screen.
     *
     * @param activity        where the login call is coming from
     * @param share           shared file
     * @param settings        the user settings after login
     * @param responseHandler listener for callback events
     * @param startTime       time of the call
     */
    private static void completeLogin(final Activity activity, final ShareObject share, final UserSettings settings, final CvpResponseHandler responseHandler, final long startTime) {
        String alias = settings.getAlias();
        // Passes the alias from the settings, then true, to the object obtained from r.a().m()
        // before any navigation happens.
        k airship = r.a().m();
        airship.a(alias);
        airship.a(true);
        if (AppConfig.debugMode) {
            Log.i("UrbanAirship", "Alias set to " + alias);
        }
        // Users who have not finished the wizard are sent to FirstTimeActivity with the share and
        // start time, and no sync runs here.
        if (!settings.isWizardComplete()) {
            FirstTimeActivity.startWithShare(activity, share, startTime);
            // SplashActivity is never finished here, so it stays in place; any other caller, such
            // as this login screen, is closed once the next screen starts.
            if (!(activity instanceof SplashActivity)) {
                activity.finish();
            }
        } else {
            // The handler is optional; when present it hears onStart before the sync begins.
            if (responseHandler != null) {
                responseHandler.onStart();
            }
            new SyncProcess(activity) {
                @Override
                public void onSyncReady() {
                    // Routing happens only after the sync reports ready, so the next screen opens
                    // with synced data.
                    navigateAfterLogin(activity, share, settings, startTime);
                    if (!(activity instanceof SplashActivity)) {
                        activity.finish();
                    }
                }

                @Override
                public void onSyncError(String msg) {
                    if (AppConfig.debugMode) {
                        Log.d("alex", "Sync call failed, reason: " + msg + " activity=" + activity);
                    }
                    // A failed sync shows a toast and finishes the calling activity, including
                    // SplashActivity, so the user is not left on a half-logged-in screen.
                    ToastUtils.showLongToast(R.string.sync_failed);
                    activity.finish();
                }
            };
        }
    }

    /**
     * Navigates to the correct Activity depending on the shared file, the user's access and the selected platform.
     *
     * @param activity  where the login call is coming from
     * @param share     shared file
     * @param startTime time of the call
     * @param settings  the user settings after login
     */
    private static void navigateAfterLogin(final Activity activity, ShareObject share, UserSettings settings, long startTime) {
        // A pending shared file takes priority over all platform routing.
        if (share != null) {
            ReceiveSharedPdfActivity.launch(activity, share, startTime);
        } else {
            // If the User has both credentials, CVP and DAcademy
            if (settings.isAcademyUser() && settings.isCVPUser()) {
                if (!settings.isUIBUser()) {
                    // Non-UIB users with both access types get custom analytics dimension 14 set
                    // to their company.
                    AnalyticsTracker.setCustomDimension(14, settings.getCompany());
                }

                // The "SelectPlatform" preference holds the last platform choice; empty means no
                // choice yet, "SelectedDAcademy" means academy, and any other value falls through
                // to the folder branch.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
                String userPayload = sharedPreferences.getString("SelectPlatform", "");

                // With no saved choice, a UIB user goes straight to platform selection. For
                // example, a non-UIB user with HSSE available and not complete gets the HSSE
                // screen, which is passed "SelectPlatformActivity" as the screen this branch would
                // otherwise open.
                if (userPayload.equals("")) {
                    if (settings.isUIBUser()) {
                        SelectPlatformActivity.start(activity, null, startTime);
                    } else if (HsseActivity.isHsseAvailable()
                            && !settings.isHsseComplete())
                    {
                        AnalyticsTracker.trackHsseSplash();
                        HsseActivity.start(activity, startTime, "SelectPlatformActivity");
                    } else {
                        SelectPlatformActivity.start(activity, null, startTime);
                    }
                } else if (userPayload.equals("SelectedDAcademy")) {
                    if (settings.isUIBUser()) {
                        HowToAcademyActivity.start(activity, startTime);
                    } else if (HsseActivity.isHsseAvailable()
                            && !settings.isHsseComplete())
                    {
                        AnalyticsTracker.trackHsseSplash();
                        HsseActivity.start(activity, startTime, "HowToAcademyActivity");
                    } else {
                        HowToAcademyActivity.start(activity, startTime);
                    }
                } else {
                    // Any other saved choice leads to FolderActivity, with the HSSE screen shown
                    // first only to non-UIB users whose HSSE is available and incomplete.
                    if (!settings.isUIBUser()
                            && HsseActivity
                            .isHsseAvailable()
                            && !settings
                            .isHsseComplete())
                    {
                        AnalyticsTracker.trackHsseSplash();
                        HsseActivity.start(activity, startTime, "FolderActivity");
                    } else {
                        FolderActivity.start(activity, null, startTime);
                    }
                }

            } else if (settings.isAcademyUser()) {
                // User only has access to DAcademy
                if (settings.isUIBUser()) {
                    // Academy-only users: UIB users skip the HSSE check entirely.
                    HowToAcademyActivity.start(activity, startTime);
                } else if (HsseActivity.isHsseAvailable()
                        && !settings.isHsseComplete())
                {
                    AnalyticsTracker.trackHsseSplash();
                    HsseActivity.start(activity, startTime, "HowToAcademyActivity");
                } else {
                    HowToAcademyActivity.start(activity, startTime);
                }
            } else {
                // If the User only has access to CVP
                if (settings.isCVPUser()) {
                    // CVP-only users: the HSSE screen is considered only for non-UIB users; UIB
                    // users always land on FolderActivity.
                    if (!settings.isUIBUser()) {
                        if (HsseActivity.isHsseAvailable()
                                && !settings.isHsseComplete())
                        {
                            AnalyticsTracker.trackHsseSplash();
                            HsseActivity.start(activity, startTime, "FolderActivity");
                        } else {
                            FolderActivity.start(activity, null, startTime);
                        }
                    } else {
                        FolderActivity.start(activity, null, startTime);
                    }
                } else {
                    // Users with neither flag still end on FolderActivity, behind the same HSSE
                    // rule as CVP users.
                    if (!settings.isUIBUser()
                            && HsseActivity.isHsseAvailable()
                            && !settings.isHsseComplete())
                    {
                        AnalyticsTracker.trackHsseSplash();
                        HsseActivity.start(activity, startTime, "FolderActivity");
                    } else {
                        // User has access to neither platform
                        FolderActivity.start(activity, null, startTime);
                    }
                }
            }
        }
    }

    /**
     * Starts the flow to verify and store login credentials. Returned callbacks switch the loading status and hide/display messages
     * UI. Sends the information to the presenter controller for the validation part.
     *
     * @param email Email supplied by user
     * @param token Token supplied by user
     */
    private void loginWithCredentials(String email, String token) {
        // Captured as a final local so that the anonymous callbacks can reference it.
        final LoginController presenter = this.presenter;
        LoginController.LoginCallbacks displayCallbacks = new LoginController.LoginCallbacks() {
            @Override
            public void showProgress() {
                setLoading(true);
            }

            @Override
            public void hideProgress() {
                setLoading(false);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onServiceUnavailable() {
                // Also called directly below when there is no network, so offline users see the
                // same message as when the service is unreachable.
                DialogUtils.showMessageDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.ok_upper), LoginActivity.this);
            }

            @Override
            public void showGenericError() {
                showErrorDialog(getResources().getString(R.string.login_invalid_code));
            }

            @Override
            public void showError(String msg) {
                showErrorDialog(msg);
            }
        };

        // The email and token are handed to ApiRequests before any request is made; requestToken
        // does the same with a null token.
        ApiRequests.logPair(email, token);

        if (ApiRequests.isNetworkAvailable()) {
            // Available internet connection offers fresh login authentication with server
            final UserSettings currentSettings = UserSettingsRepo.get();
            if (currentSettings == null || currentSettings.getUsername().equalsIgnoreCase(email)) {
                // The handler receives the stored settings and both credentials, so it can judge
                // the response against the current user.
                LoginController.LoginResponseHandler responseHandler = new LoginController.LoginResponseHandler(presenter, displayCallbacks, currentSettings, email, token);
                ApiRequests.getWithResponse("login", responseHandler);
            } else {
                ToastUtils.showLongToast(R.string.one_user_access); // Another user is already stored on this device
            }
        } else {
            // No internet connection
            displayCallbacks.onServiceUnavailable();
        }
    }

    /**
     * Defines the layout states when requesting a login
     *
     * @param show status of loading state
     */
    private void setLoading(boolean show) {
        // The animation is loaded again on every show, with infinite repeats, so the loader
        // restarts each time a request begins.
        if (show) {
            formView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            loaderAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
            loaderAnimation.setRepeatCount(Animation.INFINITE);
            loaderImage.startAnimation(loaderAnimation);
        } else {
            statusView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
        // Both action buttons are disabled while loading, so a second request cannot start until
        // hideProgress runs.
        requestTokenButton.setEnabled(!show);
        loginButton.setEnabled(!show);
    }

    /**
     * Sends the email to the token-request endpoint; on success the pager moves on so the user can
     * enter the received token.
     */
    private void requestToken(final String email) {
        final LoginController presenter = this.presenter;
        LoginController.LoginCallbacks displayCallbacks = new LoginController.LoginCallbacks() {
            @Override
            public void showProgress() {
                setLoading(true);
            }

            @Override
            public void hideProgress() {
                setLoading(false);
            }

            @Override
            public void onSuccess() {
                // Calls the pager's a() then b(), then a(1), the same sequence refreshContent
                // uses; index 1 is the token page in the adapter below.
                viewPager.a().b();
                viewPager.a(1);
            }

            @Override
            public void onServiceUnavailable() {
                // Here a service failure is treated as offline: the presenter receives a
                // NoInternetListener and decides when to call onContinue.
                NoInternetListener listener = new NoInternetListener();
                presenter.continueAfterLogin(listener);
            }

            @Override
            public void showGenericError() {
                showErrorDialog(getResources().getString(R.string.login_invalid_code));
            }

            @Override
            public void showError(String msg) {
                showErrorDialog(msg);
            }
        };

        ApiRequests.logPair(email, null);

        String endpoint = "requestToken" + "/" + email + "/";
        ApiRequests.getWithResponse(endpoint, new LoginController.RequestTokenResponseHandler(presenter, displayCallbacks));
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.login_activity);
        presenter = new LoginController(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        // The pages are inflated without a parent; the adapter below attaches them to the pager on
        // demand, so views inside them must be found on the page views, not on the activity.
        emailPage = layoutInflater.inflate(R.layout.login_page_email, null);
        tokenPage = layoutInflater.inflate(R.layout.login_page_code, null);
        emailMsgLabel = emailPage.findViewById(R.id.loginMsgLabel);
        tokenMsgLabel = tokenPage.findViewById(R.id.tokenMsgLabel);
        viewFlipper = findViewById(R.id.viewFlipper);
        languageLayout = findViewById(R.id.linearSelectLanguage);
        languageList = findViewById(R.id.selectLangList);
        statusView = findViewById(R.id.statusView);
        formView = findViewById(R.id.formView2);
        viewPager = findViewById(R.id.viewPager);
        emailInput = emailPage.findViewById(R.id.emailInputText);
        tokenInput = tokenPage.findViewById(R.id.tokenInputText);
        titleLabel = findViewById(R.id.titleLogin);
        requestTokenButton = emailPage.findViewById(R.id.requestTokenMsgButton);
        loginButton = tokenPage.findViewById(R.id.loginButton);
        tokenMsgLabel = tokenPage.findViewById(R.id.tokenMsgLabel);
        nextButton = findViewById(R.id.nextPopButton);
        policyLabel = findViewById(R.id.policyMsgLabel);
        loaderAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);
        loaderImage = findViewById(R.id.loader2);
        rootView = findViewById(R.id.root);

        requestTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = String.valueOf(emailInput.getText());
                // A token is requested only when the text matches the platform email pattern and
                // the presenter accepts its domain; anything else shows the denied alert and sends
                // nothing.
                if (isEmailValid(value) && presenter.isAllowedDomain(value)) {
                    if (ApiRequests.isNetworkAvailable()) {
                        LoginActivity.this.requestToken(value);
                    } else {
                        presenter.continueAfterLogin(new NoInternetListener());
                    }
                } else {
                    DialogUtils.showAlertDialog(R.string.app_name, R.string.request_token_denied, R.string.ok_upper, LoginActivity.this);
                }
            }

            private boolean isEmailValid(String email) {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = String.valueOf(emailInput.getText());
                String token = String.valueOf(tokenInput.getText());
                // Hides the keyboard before starting the request, so the loader view is not
                // covered.
                KeyboardUtils.hideKeyboard(emailInput);
                loginWithCredentials(email, token);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionListAdapter localeAdapter = (SelectionListAdapter) languageList.getAdapter();
                // The next button requires a chosen language; without one it only shows a short
                // toast.
                if (!localeAdapter.hasSelection()) {
                    Toast.makeText(LoginActivity.this, "No language selected..", 0).show();
                } else {
                    CVPLocale cvpLocale = (CVPLocale) localeAdapter.getSelectedItem();
                    // Analytics custom dimension 10 gets the locale's guide string before the
                    // language changes.
                    AnalyticsTracker.setCustomDimension(10, cvpLocale.toStringGuides());
                    presenter.changeLanguage(cvpLocale);
                    // Re-applies every label right after the presenter changes the language, so
                    // the visible texts follow the new locale before the flipper call on the next
                    // line.
                    onConfigurationUpdated();
                    com.c.a.a.a.a_2.a(viewFlipper, com.c.a.a.a.a_2.a_3.RIGHT_LEFT);
                }
            }
        });

        ((NonSwipeableViewPager)viewPager).b(2);
        // The two pages are fixed: the count is 2, and a view matches its object only by identity.
        viewPager.a(new s() {
            @Override
            public int a() {
                return 2;
            }

            @Override
            public boolean b(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public void a(View container, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object a(View container, int position) {
                // Position 0 gives the email page and 1 gives the token page; any other position
                // returns null and adds nothing.
                View view = null;
                if (position == 0) {
                    view = emailPage;
                } else if (position == 1) {
                    view = tokenPage;
                }
                if (view != null) {
                    ((ViewPager) container).addView(view);
                }
                return view;
            }
        });
        // Swiping between pages is allowed only once the presenter reports logged in, which
        // refreshContent sets when an email is prefilled.
        viewPager.setSwipeCondition(new NonSwipeableViewPager.SwipeCondition() {
            @Override
            public boolean canSwipe() {
                return presenter.isLoggedIn();
            }
        });
        CirclePageIndicator indicator = findViewById(R.id.pageIndicator);
        // The indicator is optional in the layout, so it is linked to the pager only when found.
        if (indicator != null) {
            indicator.a(viewPager);
        }

        // Consume clicks so they do not reach the views below
        viewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // If the stored "Language" preference maps to a known locale, the picker is hidden and the
        // flipper moves past it to the login form; otherwise the user must pick a language first.
        boolean currentLocaleSupported = LocaleManager.findLocale(getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", "")) != null;
        if (currentLocaleSupported) {
            languageLayout.setVisibility(View.GONE);
            viewFlipper.showNext();
        }

        // Token expired: prefill the email and show the expiry popup.
        if (getIntent().hasExtra("token_expired")) {
            // The stored username is prefilled only when settings exist; the expiry alert shows in
            // both cases and can only be closed with its button.
            UserSettings currentSettings = UserSettingsRepo.get();
            if (currentSettings != null) {
                emailInput.setText(currentSettings.getUsername());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            builder.setMessage(R.string.token_expired);
            builder.setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    protected final void refreshContent() {
        Intent intent = getIntent();
        Bundle arguments = intent.getExtras();
        // The presenter reads the share data from the same extras that the static starters fill.
        presenter.loadShareData(arguments);
        Uri uri = (Uri) arguments.get("prefill_uri");
        if (uri != null) {
            String email = uri.getQueryParameter("user");
            if (email != null) {
                email = email.replace(" ", "+");
            }
            emailInput.setText(email);
            String token = uri.getQueryParameter("token");
            tokenInput.setText(token);
            // A prefilled link is treated as logged in, which unlocks swiping, and the pager moves
            // on to the token page with the token already filled in.
            presenter.setLoggedIn(true);
            viewPager.a().b();
            viewPager.a(1);
        } else {
            SharedPreferences savedEmailPrefs = this.getSharedPreferences("Email", MODE_PRIVATE);
            // Without a link, a previously saved email, as written by onPause through the
            // presenter, skips the email step the same way.
            if (savedEmailPrefs != null && savedEmailPrefs.contains("Email")) {
                String savedEmail = savedEmailPrefs.getString("Email", "");
                emailInput.setText(savedEmail);
                presenter.setLoggedIn(true);
                viewPager.a().b();
                viewPager.a(1);
            }
        }
        // A fresh adapter is set on each refresh; a tap toggles the selection, and the list
        // redraws only when the toggle reports a change.
        languageList.setAdapter(new LocaleAdapter(getLayoutInflater()));
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectionListAdapter adapter = (SelectionListAdapter) parent.getAdapter();
                boolean anyChange = adapter.toggleSelection(position);
                if (anyChange) {
                    adapter.notifyDataSetChanged();
                }
            }

        });
        KeyboardUtils.hideKeyboard(emailInput);

        // Rebuilds the legal dialog on this activity instance with the stored arguments, so a
        // pending notice is not lost when the screen is created again.
        if (legalDialogShown && pendingLegalArgs != null) {
            showLegalDialog(this, pendingLegalArgs.getShareObject(), pendingLegalArgs.getUserSettings(), pendingLegalArgs.getResponseHandler(), pendingLegalArgs.getStartTime());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current email is saved on every pause, whatever its content, so refreshContent can
        // restore it later.
        presenter.saveEmail(emailInput.getText());
    }

    @Override
    protected final void onConfigurationUpdated() {
        // Sets all texts from resources so that they follow the active language; the next button
        // calls this after changing the locale.
        titleLabel.setText(R.string.login_upper);
        emailMsgLabel.setText(R.string.please_enter_your_email_address);
        requestTokenButton.setText(R.string.send_upper);
        tokenMsgLabel.setText(R.string.enter_token_upper);
        loginButton.setText(R.string.login_upper);
        emailInput.setHint(R.string.email_address_upper);
        tokenInput.setHint(R.string.token_upper);
        policyLabel.setText(R.string.do_not_use_while_driving);
    }

    /**
     * Error dialog to display in case of incorrect token or email.
     *
     * @param message Message to show to user.
     */
    private void showErrorDialog(String message) {
        DialogUtils.showMessageDialog(message, getString(R.string.ok_upper), this);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen; the task is only sent to the background, so the user
        // cannot return to the screens behind it.
        moveTaskToBack(true);   // Just minimizes the App.
    }

    /**
     * Shows a non-cancelable no-internet alert when the presenter calls onContinue. It is used by
     * the send button when offline and by requestToken's onServiceUnavailable.
     */
    final class NoInternetListener implements LoginController.ContinueCallback {

        @Override
        public void onContinue() {
            // Popup shown when there is no internet connection
            AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(LoginActivity.this.getResources().getString(R.string.no_internet))
                    .setCancelable(false)
                    .setPositiveButton(LoginActivity.this.getResources().getString(R.string.ok_upper), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }

    }
}
