/*
 * When the network is available and StepWizardRepo is empty, fetches the "wizard" endpoint, parses
 * each element with StepWizardParser into a BulkBatch and executes the batch once. Either way it
 * then hands off to CategorySyncStep.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.StepWizardParser;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class WizardSyncStep extends SyncStep {
	@Override
	protected final void performStep() {
		if(!ApiRequests.isNetworkAvailable() || !StepWizardRepo.isEmpty()) {
			chainStep(new CategorySyncStep());
			return;
		}
		
		final BulkBatch batch = new BulkBatch();
		
		ApiRequests.getWithResponse("wizard", new CvpResponseHandler() {
			@Override
			public final void onSuccess(final int statusCode, final JSONArray jsonResponse) {
				logJSON("Response wizard\n" + jsonResponse);
				
				for(int i = 0; i < jsonResponse.length(); i++) {
					try {
						// A JSONException on any element is rethrown unchecked, which leaves the
						// loop before batch.execute() is reached.
						batch.insert(StepWizardParser.parseStepWizard(jsonResponse.getJSONObject(i)));
					}
					catch(JSONException e) {
						throw new RuntimeException(e);
					}
				}
				
				try {
					batch.execute();
				}
				catch(SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public final void onFinish() {
				// Uses the same successor as the skip path above, so both routes lead to
				// CategorySyncStep.
				chainStep(new CategorySyncStep());
			}
		});
	}
	
	@Override
	protected final String getStepName() {
		return WizardSyncStep.class.getSimpleName();
	}
}
