/*
 * Fills the value-calculator currency table from the getVCUnits endpoint when it is empty, then
 * picks the next step from the user's settings. A table that already has rows, or no network,
 * skips the request and routes at once. When a request is made, the chain continues from the
 * handler's onFinish rather than from onSuccess.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.valuecalculator.VCCurrencyRepository;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VCCurrencySyncStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		if (!VCCurrencyRepository.isEmpty())
		{
			if (AppConfig.debugMode)
			{
				Log.d("robin", "VCCurrency is not empty..");
			}
			routeAfterCurrencySync();
		}
		else if (ApiRequests.isNetworkAvailable())
		{
			final BulkBatch batch = new BulkBatch();

			ApiRequests.getWithResponse("getVCUnits", new CvpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, JSONObject json)
				{
					logJSON("Response getVCUnits\n" + json);

					try
					{
						JSONObject currencyList = json.optJSONObject("currencyAndSymbol");
						if (currencyList != null)
						{
							// Each key of currencyAndSymbol becomes a VCCurrency together with its
							// object's label and symbol. Entries whose value is not an object are
							// skipped, and a missing currencyAndSymbol inserts nothing.
							Iterator<String> keys = currencyList.keys();
							while (keys.hasNext())
							{
								String key = keys.next();
								if (currencyList.get(key) instanceof JSONObject)
								{
									JSONObject currencyObj = (JSONObject) currencyList.get(key);
									VCCurrency currency = new VCCurrency(key, currencyObj.getString("label"), currencyObj.getString("symbol"));
									batch.insert(currency);
								}
							}
						}
					}
					catch (JSONException e)
					{
						throw new RuntimeException(e);
					}

					try
					{
						batch.execute();
					}
					catch (SQLException e)
					{
						throw new RuntimeException(e);
					}
				}

				@Override
				public void onFinish()
				{
					routeAfterCurrencySync();
				}
			});
		}
		else
		{
			routeAfterCurrencySync();
		}
	}

	@Override
	protected final String getStepName()
	{
		return VCCurrencySyncStep.class.getSimpleName();
	}

	private void routeAfterCurrencySync()
	{
		// Users that are not UIB users go to HsseSync. UIB users that are also academy users go to
		// SaleStageSyncStep. Any other user goes straight to startSync.
		if (!callback.getSettings().isUIBUser())
		{
			chainStep(new HsseSync());
		}
		else if (callback.getSettings().isAcademyUser())
		{
			chainStep(new SaleStageSyncStep());
		}
		else
		{
			callback.startSync();
		}
	}
}
