/*
 * Base class for a sync run tied to an Activity: the constructor loads user settings, chooses a
 * sync step by user type (CVP, UIB or otherwise) and starts it with this object as its callback.
 * startSync then checks the local database and hands off to the subclass through onSyncReady or
 * onSyncError. The progress methods share one ProgressDialog field and post their work to the
 * Activity's UI thread, so showMessage and hideProgress act only after showProgress has created
 * the dialog; errors in them are logged rather than thrown.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.clientfolder.ClientFolderStructureDao;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.FilesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.HsseSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.SaleStageSyncStep;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.SyncStep;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public abstract class SyncProcess {

	public static final String TAG = SyncProcess.class.getSimpleName();

	private Activity activity;
	private UserSettings settings;

	private ProgressDialog progressDialog;

	public static void log(String message) {
		// Logging happens only when AppConfig.debugMode is set.
		if (AppConfig.debugMode) {
			Log.d("SyncProcess", message);
		}
	}

	public SyncProcess(Activity activity) {
		this.activity = activity;

		// Settings are read here and reused by startSync and the accessors until setSettings
		// replaces them.
		settings = UserSettingsRepo.get();
		SyncStep syncStep;
		if (settings.isCVPUser()) {
			syncStep = new FilesSync();
		} else if(settings.isUIBUser()){
			syncStep = new SaleStageSyncStep();
		} else {
			syncStep = new HsseSync();
		}
		// The step is started from inside the constructor, so it runs before any subclass
		// constructor body has finished.
		syncStep.setCallback(this);
		syncStep.runStep();
	}

	public final void startSync() {
		if (isDatabaseReady()) {
			// The initialized flag is set and persisted only the first time a ready database is
			// seen.
			if (!settings.isInitialized()) {
				settings.setInitialized(true);
				UserSettingsRepo.update(settings);
			}
			if (settings.isCVPUser()) {
				LiveVersionUpdater.refreshAll(true);
			}
			onSyncReady();
		} else {
			// Without a ready database, only non-CVP users flagged as both DB and Academy users
			// continue; everyone else gets the error.
			if (!settings.isCVPUser() && settings.isDBUser() && settings.isAcademyUser()) {
				if (!settings.isInitialized()) {
					settings.setInitialized(true);
					UserSettingsRepo.update(settings);
				}
				onSyncReady();
			} else {
				onSyncError("Client folder structure is empty");
			}
		}
	}

	public static boolean isDatabaseReady() {
		try {
			// Trigger exception if db structure is not initialized yet
			FolderDao.getPersonalFolder();
		} catch (RuntimeException e) {
			// Any runtime failure from the personal-folder lookup is taken to mean the schema is
			// not set up yet.
			return false;
		}
		// Both the client folder structure and user settings tables must have rows.
		return !ClientFolderStructureDao.isEmpty() && !UserSettingsRepo.isEmpty();
	}

	public abstract void onSyncReady();

	public abstract void onSyncError(String errorMsg);

	public final void showProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The dialog is neither indeterminate nor cancelable by the user.
					progressDialog = ProgressDialog.show(
							activity,
							activity.getResources().getString(R.string.app_name),
							activity.getString(R.string.loading_wait),
							false,
							false
					);
				} catch (Exception e) {
					// Failures such as showing a dialog on a finishing Activity are logged, not
					// propagated.
					Log.e(TAG, "" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Attempts to update progress dialog message.
	 * If one not exists yet, this method is silently ignored
	 */
	public final void showMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Before showProgress has run, progressDialog is null and the resulting
					// exception is caught and logged below.
					progressDialog.setMessage(message);
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
		});
	}

	public final void hideProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Same as showMessage: with no dialog the call fails inside the try and is
					// only logged.
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
		});
	}

	public final boolean isInitialized() {
		return settings.isInitialized();
	}

	public final Activity getActivity() {
		return activity;
	}

	public final UserSettings getSettings() {
		return settings;
	}

	public final void setSettings(UserSettings settings) {
		this.settings = settings;
	}
}
