/*
 * Refreshes the user's settings from the user/me endpoint, stores them and hands them to the
 * SyncProcess, then moves on to FileCategorySync. The request is made only when tags are already
 * stored. Otherwise, and after a failed request, the step continues with whatever settings the
 * callback holds, and stops the chain with an error only if it has none.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;

import org.json.JSONObject;

public class UserSettingsSyncStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		if (TagRepo.getAll().length > 0)
		{
			ApiRequests.getWithResponse("user/me", new CvpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, JSONObject json)
				{
					logJSON("Response\n" + json);
					UserSettings settings = UserSettingsRepo.get();
					UserSettingsParser.applyUserSettings(json, settings);

					// Settings must be stored and given to the callback before
					// continueAfterUserSync, which reads them back from the callback to decide
					// whether to go on.
					UserSettingsRepo.replace(settings);
					callback.setSettings(settings);

					TagParser.markInitialTags(json);
					FavoritesSync.restoreFavorites(json);

					continueAfterUserSync();
				}

				@Override
				public void onFailure(Throwable error, JSONObject errorResponse)
				{
					// A failed request does not stop the chain; the step goes on with the settings
					// the callback already holds.
					super.onFailure(error, errorResponse);
					continueAfterUserSync();
				}

				@Override
				public void onFailure(Throwable error)
				{
					// A failure without a JSON body, such as a proxy's error page, goes on the same way.
					super.onFailure(error);
					continueAfterUserSync();
				}
			});
		}
		else
		{
			continueAfterUserSync();
		}
	}

	@Override
	protected final String getStepName()
	{
		return UserSettingsSyncStep.class.getSimpleName();
	};

	protected final void continueAfterUserSync()
	{
		// Null settings end the whole sync through onSyncError, and no further step is chained.
		if (callback.getSettings() == null)
		{
			callback.onSyncError("Error synchronizing user settings");
			return;
		}

		chainStep(new FileCategorySync());
	}
}
