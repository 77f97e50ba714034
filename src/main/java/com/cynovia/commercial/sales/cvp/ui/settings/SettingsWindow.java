/*
 * Builds a settings sliding panel from the settings_window layout and wires each row to an action:
 * profile change, help guide PDF, HSSE, contact and feedback email, disclaimer, video, language
 * and token renewal. Most rows disable themselves when tapped so a second tap cannot start the
 * same action twice. refreshEnabled turns them back on when the panel is shown again through show2
 * or refresh. A language picked in SettingsLanguageDialogView comes back through
 * onLanguageSelected, which saves the locale, may start an HSSE sync, clears the survey tables and
 * restarts the sale-stage sync. Actions that need the network are gated by isConnectedOrShowAlert
 * or by direct ApiRequests.isNetworkAvailable checks.
 */
package com.cynovia.commercial.sales.cvp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.GuideDownloadStep;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.HsseSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.SaleStageSyncStep;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.video.VideoStreamingActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings panel that is also the language listener, so the language dialog view can report the
 * chosen locale or a close request back here.
 */
public final class SettingsWindow extends SlidingPanel implements
		SettingsLanguageDialogView.LanguageListener {

	/**
	 * The user's settings.
	 */
	private UserSettings userSettings;

	/**
	 * The {@link Dialog} for choosing the language.
	 */
	private Dialog languageDialog;

	/**
	 * The button to renew the token.
	 */
	private MGButton newTokenButton;

	/**
	 * The profile layout.
	 */
	private RelativeLayout profileLayout;

	/**
	 * The help layout.
	 */
	private RelativeLayout helpLayout;

	/**
	 * The HSSE layout.
	 */
	private RelativeLayout hsseLayout;

	/**
	 * The video layout.
	 */
	private RelativeLayout videoLayout;

	/**
	 * The contact layout.
	 */
	private RelativeLayout contactLayout;

	/**
	 * The disclaimer layout.
	 */
	private RelativeLayout disclaimerLayout;

	/**
	 * The feedback layout.
	 */
	private RelativeLayout feedbackLayout;

	/**
	 * The language layout.
	 */
	RelativeLayout languageLayout;

	/**
	 * The close button.
	 */
	private ImageButton closeButton;

	/**
	 * Dialog for when the user wants to get a new token.
	 */
	AlertDialog renewTokenDialog;

	/**
	 * The {@link AbstractActivity} who owns the {@link SettingsWindow}.
	 */
	AbstractActivity ownerActivity;

	/**
	 * Constructs a {@link SettingsWindow}.
	 * 
	 * @param activity
	 *            the {@link AbstractActivity} who's using the
	 *            {@link SettingsWindow}.
	 * @param panelType
	 *            the {@link SlidingPanel} type.
	 */
	public SettingsWindow(final AbstractActivity activity, int panelType) {
		// The superclass is built first. Every listener below reaches the activity through
		// ownerActivity, which is set on the next line.
		super(activity, panelType);
		ownerActivity = activity;

		// The settings are read once, here. Branch, user-type flags and email addresses used by
		// later clicks reflect this snapshot, not any change made after the panel is built.
		userSettings = UserSettingsRepo.get();
		// Inflate the view
		contentView = ownerActivity.getLayoutInflater().inflate(
				R.layout.settings_window, null);

		TextView version = (TextView) contentView
				.findViewById(R.id.textViewShellVersion);
		version.setText(getVersionText());

		closeButton = (ImageButton) contentView
				.findViewById(R.id.buttonSettingsClose2);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// Dims the close icon while it is pressed and restores it on release or cancel. Returning
		// false lets the click listener above still receive the tap.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeButton.setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					closeButton.setAlpha(1.0f);
				}
				return false;
			}
		});

		newTokenButton = (MGButton) contentView
				.findViewById(R.id.buttonSettingsNewToken);
		newTokenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check runs at click time because the button's enabled state was only set
				// from the network status at the last refreshEnabled.
				if (isConnectedOrShowAlert()) {
					showRenewTokenDialog();
				}
			}
		});

		profileLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsProfile);
		profileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// disallow changing the profile when there's no internet connection
				if (isConnectedOrShowAlert()) {
					// The row stays disabled while the warning is open. Only the No button
					// re-enables it; Yes finishes the activity.
					profileLayout.setEnabled(false);

					AlertDialog.Builder ab = new AlertDialog.Builder(
							ownerActivity);
					ab.setTitle(R.string.warning)
							.setMessage(
									ownerActivity.getResources().getString(
											R.string.change_profile_warning))
							.setCancelable(false)
							.setNegativeButton(R.string.no_upper,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											profileLayout.setEnabled(true);
											dialog.cancel();
										}
									})
							.setPositiveButton(R.string.yes_upper,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											AnalyticsTracker
													.trackHsseLabelEvent(
															R.string.track_user_interaction,
															R.string.track_profile_change,
															CvpApplication
																	.getAppContext()
																	.getResources()
																	.getString(
																			R.string.track_profile_change_label));

											// Launch first time activity
											FirstTimeActivity
													.startSkipTutorial(ownerActivity);
											// The owner activity is finished after
											// FirstTimeActivity is started, so the user cannot
											// navigate back to a screen built for the old profile.
											ownerActivity.finish();
										}
									}).show();
				}
			}
		});

		helpLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsHelp);
		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// openGuide never re-enables this row, so it stays disabled until the next
				// refreshEnabled.
				helpLayout.setEnabled(false);
				openGuide(userSettings.getBranchName());
			}
		});

		hsseLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsHsse);
		// UIB users never see the HSSE row, and no click listener is attached to it for them.
		if (userSettings.isUIBUser()) {
			hsseLayout.setVisibility(View.GONE);
		} else {
			hsseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackHsseSettings();
					HsseActivity.startFromSettings(ownerActivity);
				}
			});
		}

		contactLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsContact);
		contactLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnectedOrShowAlert()) {
					contactLayout.setEnabled(false);
					// The type message/rfc822 limits the chooser to apps that handle email. The
					// recipient comes from the settings snapshot.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { userSettings.getSupportEmail() });
					i.putExtra(Intent.EXTRA_SUBJECT,
							ownerActivity.getString(R.string.support_request));
					try {
						ownerActivity.startActivity(Intent.createChooser(i,
								ownerActivity.getResources().getString(
										R.string.send_email)));
					} catch (ActivityNotFoundException ex) {
						// Shown when no app can take the send intent. The row is already disabled
						// at this point and stays so until refreshEnabled.
						Toast.makeText(ownerActivity,
								R.string.application_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		disclaimerLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsDisclaimer);
		// Academy users get a different label on the disclaimer row; the click action below does
		// not depend on this flag.
		if (userSettings.isAcademyUser()) {
			MGTextView disclaimerText = (MGTextView) contentView
					.findViewById(R.id.textViewDisclaimer);
			disclaimerText.setText(ownerActivity.getString(R.string.disclamer_upper));
		}
		disclaimerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disclaimerLayout.setEnabled(false);
				// Users who are not DB users get the plain disclaimer text. DB users get a message
				// containing an HTML policy link.
				if (!userSettings.isDBUser()) {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							ownerActivity);
					ab.setTitle(R.string.app_name)
							.setMessage(R.string.app_disclaimer)
							.setCancelable(false)
							.setPositiveButton(R.string.ok_upper,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											disclaimerLayout.setEnabled(true);
											dialog.cancel();
										}
									}).show();
				} else {
					// The localized link text is inserted into the AppConfig.policyLinkHtml
					// template, and the result is inserted into the download_agreement string
					// before being parsed as HTML.
					final String available = getActivity().getString(R.string.available_here);
					final String link = String.format(AppConfig.policyLinkHtml, available);
					final Spanned messageText = Html.fromHtml(getActivity().getString(R.string.download_agreement, link));
					final AlertDialog dialog = new AlertDialog.Builder(ownerActivity)
							.setTitle(R.string.app_name)
							.setMessage(messageText)
							.setCancelable(false)
							.setPositiveButton(R.string.ok_upper,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											disclaimerLayout.setEnabled(true);
											dialog.cancel();
										}
									}).show();
					// The message TextView exists only once the dialog is shown, so the link
					// movement method has to be set after show(). Without it, the link would
					// render but would not respond to taps.
					TextView textViewMessage = (TextView) dialog
							.findViewById(android.R.id.message);
					textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		});

		videoLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsVideo);
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (isConnectedOrShowAlert()) {
					videoLayout.setEnabled(false);
					// The video row, like help, contact and feedback, stays disabled after
					// launching and relies on refreshEnabled when the panel is shown again.
					VideoStreamingActivity.start(ownerActivity, true);
				}
			}
		});

		feedbackLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsFeedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnectedOrShowAlert()) {
					feedbackLayout.setEnabled(false);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { userSettings.getFeedbackEmail() });
					i.putExtra(Intent.EXTRA_SUBJECT, ownerActivity
							.getResources().getString(R.string.feedback));
					try {
						ownerActivity.startActivity(Intent.createChooser(i,
								ownerActivity.getResources().getString(
										R.string.send_email)));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(ownerActivity,
								R.string.application_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		languageLayout = (RelativeLayout) contentView
				.findViewById(R.id.relativeSettingsLanguage);
		languageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the owner is a FolderActivity, the language dialog opens even without a
				// network. onLanguageSelected then takes the quiet refresh branch for that
				// activity.
				if ((ApiRequests.isNetworkAvailable()) || (ownerActivity instanceof FolderActivity)) {
					languageLayout.setEnabled(false);
					showLanguageDialog();
				} else {
					ToastUtils.showShortToast(CvpApplication.getAppContext().getString(R.string.no_internet));
				}
			}
		});

		// One touch listener is shared by all rows. It dims a row on press and restores it on
		// release or cancel, and only for enabled rows, so a disabled row keeps its alpha.
		// Returning false lets the click still be delivered.
		View.OnTouchListener alphaTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (v.isEnabled()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.5f);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1.0f);
						break;
					}
				}
				return false;
			}
		};
		profileLayout.setOnTouchListener(alphaTouchListener);
		helpLayout.setOnTouchListener(alphaTouchListener);
		contactLayout.setOnTouchListener(alphaTouchListener);
		feedbackLayout.setOnTouchListener(alphaTouchListener);
		disclaimerLayout.setOnTouchListener(alphaTouchListener);
		languageLayout.setOnTouchListener(alphaTouchListener);
		videoLayout.setOnTouchListener(alphaTouchListener);

		// Sets every row to its starting enabled state and sets the token button from the current
		// network state.
		refreshEnabled();

		// Hide views when the selected platform is not CVP or the user is not a CVP user
		final String platform = ownerActivity.getSharedPreferences("CommonPrefs",
				Context.MODE_PRIVATE).getString("SelectPlatform", "SelectedCVP");
		// The platform preference defaults to SelectedCVP when it is unset. Profile, help and
		// video are hidden when another platform is selected or when the user is not a CVP user.
		if (!"SelectedCVP".equals(platform)
				|| !userSettings.isCVPUser()) {
			profileLayout.setVisibility(View.GONE);
			helpLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
		}

		MGTextView tvTitle = (MGTextView) contentView.findViewById(R.id.expirationTokenTitle);
		// The stored expiration is in seconds and Date expects milliseconds, so it is multiplied
		// by 1000. For example, 1,500 seconds becomes 1,500,000 ms. Formatting uses the device's
		// default time zone.
		Date expirationDate = new Date(userSettings.getDateExpirationToken() * 1000L);
		String formattedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(expirationDate);
		// The date is appended to the title text from the layout. This runs only once, in the
		// constructor, so the text does not build up over repeated shows.
		tvTitle.setText(tvTitle.getText() + " " + formattedDate);
		setContent(contentView);

		AnalyticsTracker.trackScreen(R.string.track_settings);
	}

	/**
	 * Clears the local data and syncs it again.
	 * 
	 * @param showMessages
	 *            wether or not to show messages
	 * @param runAfterSync
	 *            {@link Runnable} to be run after the sync is completed
	 */
	private void refreshData(boolean showMessages, Runnable runAfterSync) {
		// Nothing happens while offline, and in that case runAfterSync is never run. Callers
		// relying on it, such as the language change, then do not finish the activity.
		if (ApiRequests.isNetworkAvailable()) {
			if (showMessages) {
				ToastUtils.showShortToast("Cleaning current data...");
			}
	
			// Local survey tables are cleared before the sale-stage sync starts, so the sync
			// refills them with data for the newly saved language.
			DatabaseManager.clearSurveyTables();
			// erase images from cache
			ImageLoader.requestManager.c();
	
			if (showMessages) {
				ToastUtils.showShortToast("Updating with new data...");
			}
			
			// The sale-stage sync receives the callback and the message flag. Running runAfterSync
			// after the sync completes is left to that step.
			SaleStageSyncStep.startSaleStageSync(ownerActivity, showMessages, runAfterSync);
		}
	}
	
	/**
	 * Downloads the HSSE content.
	 */
	private void downloadHsse() {
		// The HSSE sync is skipped while offline. The debug log only notes that the download is
		// starting.
		if (ApiRequests.isNetworkAvailable()) {
			if (AppConfig.debugMode) {
				Log.d("syncHsse", "Starting to download");
			}
			HsseSync.syncHsse(ownerActivity);
		}
	}

	/**
	 * Get the beginning of the version string
	 * 
	 * @return the string containing version and build
	 */
	private String getVersionText() {
		// Produces the version label, a space and the package versionName. In debug mode it also
		// appends " (Build n)" with the versionCode. If a package lookup fails, that part is left
		// out and the rest is kept.
		StringBuilder version = new StringBuilder();
		version.append(ownerActivity.getString(R.string.version_upper));

		try {
			version.append(" ").append(ownerActivity.getPackageManager()
					.getPackageInfo(ownerActivity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// impossible situation
		}

		if (AppConfig.debugMode) {
			// in debug mode, add the version code too
			try {
				version.append(" (Build ")
						.append(ownerActivity.getPackageManager()
								.getPackageInfo(ownerActivity.getPackageName(), 0).versionCode)
						.append(")");
			} catch (final PackageManager.NameNotFoundException e) {
				// impossible situation
			}
		}

		return version.toString();
	}

	@Override
	public void show2() {
		// The rows are re-enabled before the panel slides in, so rows disabled by an earlier tap
		// become usable again.
		refreshEnabled();
		super.show2();
	}

	private void refreshEnabled() {
		profileLayout.setEnabled(true);
		helpLayout.setEnabled(true);
		videoLayout.setEnabled(true);
		contactLayout.setEnabled(true);
		disclaimerLayout.setEnabled(true);
		feedbackLayout.setEnabled(true);
		languageLayout.setEnabled(true);

		// The token button reflects the network state only at this moment. Its click handler
		// checks the network again.
		newTokenButton.setEnabled(ApiRequests.isNetworkAvailable());
	}

	/**
	 * Enables all the buttons again.
	 */
	public void refresh() {
		refreshEnabled();
	}

	/**
	 * Opens the guide on the device.
	 * 
	 * @param branchName
	 *            the branch.
	 */
	private void openGuide(final String branchName) {
		String fileName;
		// For GC and DISTRIBUTOR branches the file name uses the current locale; any other branch
		// uses the default locale. With a locale whose toString is L and branch GC, the name is
		// Guide_L_GC.pdf.
		if (branchName.equalsIgnoreCase("GC") || branchName.equalsIgnoreCase("DISTRIBUTOR")) {
			fileName  = "Guide_" + LocaleManager.getCurrentLocale().toString() + "_" + branchName + ".pdf";
		} else {
			fileName  = "Guide_" + LocaleManager.getDefaultLocale().toString() + "_" + branchName + ".pdf";
		}
		final File file = new File(StorageFiles.getDataDir(), fileName);
		// An existing file of zero length counts as missing and follows the download path.
		if ((file.exists()) && (file.length() > 0)) {
			openPdf(file);
		} else {
			if (ApiRequests.isNetworkAvailable()) {
				ToastUtils.showLongToast(R.string.file_not_found);
				// After the guide download finishes, the same file object is opened again. openPdf
				// is called whatever the download produced.
				GuideDownloadStep.downloadGuides(
						new Runnable() {
							@Override
							public void run() {
								if (AppConfig.debugMode) {
									Log.d("GuideDebug", "openGuide run File=" + file.getName() + ", exists? " + file.exists());
								}
								openPdf(file);
							}
						});
			} else {
				ToastUtils.showLongToast(R.string.no_internet_for_guide);
				// The offline fallback always uses the default-locale name. For branches other
				// than GC and DISTRIBUTOR this is the same name checked above. Here only existence
				// is checked, not length.
				final File fileDefLang = new File(StorageFiles.getDataDir(), "Guide_" + LocaleManager.getDefaultLocale().toString() + "_"  + branchName + ".pdf");
				if (fileDefLang.exists()) {
					openPdf(fileDefLang);
				}
			}
		}
	}

	private void openPdf(final File file) {
		if (AppConfig.debugMode) {
			Log.d("GuideDebug", "openGuide File=" + file.getName() + ", exists? " + file.exists());
		}
		// The PDF is handed to another app through a content Uri with read access granted.
		final Intent targetIntent = new Intent(Intent.ACTION_VIEW);
		// FileProvider turns the private file into a content Uri under
		// StorageFiles.FILE_PROVIDER_AUTHORITY. The authority must match a provider declared for
		// the app, or getUriForFile throws.
		targetIntent.setDataAndType(FileProvider.getUriForFile(ownerActivity, StorageFiles.FILE_PROVIDER_AUTHORITY, file), "application/pdf");
		targetIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The grant lets the viewer app read the content Uri. Without it, the PDF app would be
		// refused access.
		targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			ownerActivity.startActivity(targetIntent);
		} catch (final ActivityNotFoundException ex) {
			Toast.makeText(ownerActivity,
					R.string.application_not_available,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Simply checks if the network is connected. If it's not, it informs to the
	 * user.
	 * 
	 * @return true if connected, false otherwise.
	 */
	private boolean isConnectedOrShowAlert() {
		// Shows a blocking alert instead of a toast. Callers disable their row only after this
		// returns true.
		if (!ApiRequests.isNetworkAvailable()) {
			DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper,
					ownerActivity);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows the dialog for renewing the token.
	 */
	private void showRenewTokenDialog() {
		if (ApiRequests.isNetworkAvailable()) {
			// The field acts as a guard: while a dialog is pending, further taps do nothing. It is
			// cleared on Cancel, and on OK right after the request is sent rather than when the
			// response arrives.
			if (renewTokenDialog == null) {
				renewTokenDialog = new AlertDialog.Builder(ownerActivity)
						.setTitle(R.string.warning)
						.setMessage(ownerActivity.getString(R.string.renew_token_message))
						.setCancelable(false)
						.setNegativeButton(R.string.cancel_upper, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								renewTokenDialog = null;
							}
						})
						.setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								ApiRequests.getWithResponse("renewToken", new CvpResponseHandler() {
									@Override
									public void onSuccess(final int statusCode, final JSONObject response) {
										try {
											// The new expiration, in seconds, is stored under
											// TimeStamp before the login screen starts. The
											// current time is passed to login in seconds as well,
											// by dividing milliseconds by 1000.
											final long timeStamp = response.getLong("date_expiration_token");
											// Save the expiration timestamp
											ownerActivity.getSharedPreferences("TimeStamp", Context.MODE_PRIVATE).edit()
													.putLong("TimeStamp", timeStamp).apply();

											// Launch login
											LoginActivity.startWithShare(ownerActivity, null, System.currentTimeMillis() / 1000);
											// Finishing ends the settings owner, so the flow
											// continues only in the login screen started above.
											ownerActivity.finish();
										} catch (JSONException e) {
											throw new RuntimeException(e);
										}
									}

									@Override
									public void onFailure(final Throwable e, final JSONObject response) {
										// Both failure variants, with a JSON body or a text body,
										// show the same toast. The activity stays open and the
										// dialog can be opened again.
										ToastUtils.showLongToast(R.string.renew_token_failed);
									}

									@Override
									public void onFailure(final Throwable e, final String response) {
										ToastUtils.showLongToast(R.string.renew_token_failed);
									}

									@Override
									public void onStart() {
									}

									@Override
									public void onFinish() {
									}
								});
								renewTokenDialog = null;
							}
						}).show();
			}
		} else {
			DialogUtils.showMessageDialog(ownerActivity.getString(R.string.renew_token_offline),
					ownerActivity.getString(R.string.ok_upper), ownerActivity);
		}
	}

	/**
	 * Generate a tracking on a HSSE section.
	 */
	private void trackHsseSettings() {
		// GC users are tagged Settings regardless of platform. Everyone else is tagged by the
		// platform preference, which defaults to the CVP label when unset.
		if (userSettings.isGCUser()) {
			AnalyticsTracker.trackHsseEvent(R.string.track_hsse_general,
					R.string.track_hsse_section_sc, R.string.track_hsse_parent_sc,
					"Settings");
		} else {
			// Check the platform
			final String platform = ownerActivity.getSharedPreferences("CommonPrefs",
					Context.MODE_PRIVATE).getString("SelectPlatform", "SelectedCVP");
			if ("SelectedCVP".equals(platform)) {
				AnalyticsTracker.trackHsseEvent(R.string.track_hsse_general,
						R.string.track_hsse_section_sc, R.string.track_hsse_parent_sc,
						"DcvpSettings");
			} else {
				AnalyticsTracker.trackHsseEvent(R.string.track_hsse_general,
						R.string.track_hsse_section_sc, R.string.track_hsse_parent_sc,
						"DacademySettings");
			}
		}
	}

	/**
	 * Creates and show a dialog to list the languages
	 */
	private void showLanguageDialog() {
		// populateLanguages receives this panel as the listener, so a choice made in the view
		// calls onLanguageSelected or onClose here.
		SettingsLanguageDialogView customView = new SettingsLanguageDialogView(
				ownerActivity);
		customView.populateLanguages(this);

		languageDialog = new Dialog(ownerActivity);
		// The title feature must be requested before setContentView, or Android rejects it. The
		// transparent background lets the custom view draw its own frame.
		languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		languageDialog.setContentView(customView);
		languageDialog.setCancelable(true);

		languageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal re-enables the language row, whether the user cancels or
				// onLanguageSelected dismisses the dialog.
				languageLayout.setEnabled(true);
			}
		});

		languageDialog.show();
	}

	@Override
	public void onClose() {
		// A close request from the language view hides the whole settings panel.
		hide();
	}

	@Override
	public void onLanguageSelected(CVPLocale newLocale) {
		// The dialog is closed before any work starts, and also when the choice is null or
		// unchanged.
		if ((languageDialog != null) && (languageDialog.isShowing())) {
			languageDialog.dismiss();
		}
		// A null choice, or the locale already in use, stops here without saving, tracking or
		// syncing.
		if ((newLocale != null) && (!newLocale.equals(LocaleManager.getCurrentLocale()))) {
			AnalyticsTracker.setCustomDimension(10, "true");
			AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_change_language, newLocale.toStringGuides());

			// Save the language and refresh data when there is internet
			if (ownerActivity instanceof FolderActivity) {
				LocaleManager.saveLanguage(newLocale, ownerActivity);
				if (!userSettings.isUIBUser()) {
					downloadHsse();
				}
				
				refreshData(false, null);
			} else {
				LocaleManager.saveLanguage(newLocale, ownerActivity);
				if (!userSettings.isUIBUser()) {
					downloadHsse();
				}
				
				refreshData(true, new Runnable() {
					@Override
					public void run() {
						// The activity is finished first and then used to start
						// HowToAcademyActivity. Starting an activity from one that is finishing is
						// still allowed.
						ownerActivity.finish();
						HowToAcademyActivity.start(ownerActivity, 0L);
					}
				});
			}
		}
	}
	
	@Override
	public String toString() {
		// Returns a fixed name rather than the default class-and-hash text.
		return "SettingsWindow";
	}
}
