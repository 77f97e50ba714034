/*
 * Makes sure the user guide PDF for the current locale is in the data directory, and for the
 * default locale too when that differs, downloading any guide that is missing; it then chains
 * ClientFolderSync. Only the current-locale guide carries the completion. The chain therefore goes
 * on once that guide is present, downloaded or failed, while the default-locale download runs
 * without being waited for.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;

public class GuideDownloadStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		downloadGuides(new Runnable()
		{
			@Override
			public final void run()
			{
				if (AppConfig.debugMode)
				{
					Log.d("robin", "Guides downloaded...");
				}
				chainStep(new ClientFolderSync());
			}
		});
	}

	@Override
	protected final String getStepName()
	{
		return GuideDownloadStep.class.getSimpleName();
	}

	public static void downloadGuides(Runnable completion)
	{

		UserSettings uSettings = UserSettingsRepo.get();

		// Download Current Locale
		CVPLocale cvpLocale = LocaleManager.getCurrentLocale();

		// Local file names combine locale and branch, so a change of either makes the file count
		// as missing and leads to a fresh download.
		String fname = "Guide_" + cvpLocale.toString() + "_" + uSettings.getBranchName() + ".pdf";
		File file = new File(StorageFiles.getDataDir(), fname);
		downloadGuideIfMissing(uSettings, cvpLocale, fname, file, completion);

		// Download Default Locale
		if (!cvpLocale.equals(LocaleManager.getDefaultLocale()))
		{
			fname = "Guide_" + LocaleManager.getDefaultLocale().toString() + "_" + uSettings.getBranchName() + ".pdf";
			file = new File(StorageFiles.getDataDir(), fname);
			downloadGuideIfMissing(uSettings, LocaleManager.getDefaultLocale(), fname, file, null);
		}
	}

	private static void downloadGuideIfMissing(final UserSettings uSettings, CVPLocale locale, final String fname, final File file, final Runnable completion)
	{
		if (!file.exists())
		{
			String url = AppConfig.mediaUrl + "userGuide/1.4/userGuide_mobile_1.4_" + uSettings.getBranchName() + "_" + locale.toStringGuides() + ".pdf";

			if (AppConfig.debugMode)
			{
				Log.d("robin", "Guide: " + fname + " doesn't exists.");
				Log.d("robin", "Downloading guide=" + url);
			}

			Downloader.downloadWithRetry(url, file, new Downloader.DownloadListener()
			{
				@Override
				public void onProgress2(long bytesWritten, long totalSize)
				{

				}

				@Override
				public void onSuccess()
				{
					if (completion == null)
					{
					}
					else
					{
						completion.run();
					}
				}

				@Override
				public void onFailure()
				{
					// A failed download deletes the file, so the next sync sees the guide as
					// missing and tries again rather than keeping a broken file.
					file.delete();
					if (completion != null)
					{
						completion.run();
					}
				}
			});
		}
		else
		{
			if (AppConfig.debugMode)
			{
				Log.d("robin", "Guide: " + fname + " already exists.");
			}
			// An existing file counts as done without any network request, and the completion runs
			// synchronously.
			if (completion != null)
			{
				completion.run();
			}
		}
	}
}
