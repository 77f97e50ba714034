/*
 * Loads step-wizard categories from the "wizardCat" endpoint into StepWizardCAT rows, but only
 * when the network is available and StepWizardCatRepo is empty; otherwise it chains straight to
 * VCCurrencySyncStep. Parsed rows are queued in one BulkBatch that is executed after the whole
 * array is read, and the next step is chained from onFinish.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardCatRepo;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySyncStep extends SyncStep {
	@Override
	protected final void performStep() {
		if(!ApiRequests.isNetworkAvailable() || !StepWizardCatRepo.isEmpty()) {
			chainStep(new VCCurrencySyncStep());
			return;
		}
		
		final BulkBatch batch = new BulkBatch();
		
		ApiRequests.getWithResponse("wizardCat", new CvpResponseHandler() {
			@Override
			public final void onSuccess(final int statusCode, final JSONArray jsonResponse) {
				logJSON("Response wizardCat\n" + jsonResponse);
				
				for(int i = 0; i < jsonResponse.length(); i++) {
					try {
						JSONObject json = jsonResponse.getJSONObject(i);
						StepWizardCAT model = new StepWizardCAT();
						// id, sort_id, branch_id and challenge are required, because getInt throws
						// and that surfaces as a RuntimeException; the other fields have defaults.
						// For {"id":5,"sort_id":2,"branch_id":1,"challenge":2} the row gets
						// category 0, parent -1, multiselect true, required true and challenge
						// false, since only exactly 1 counts.
						model.setId(json.getInt("id"));
						model.setSortId(json.getInt("sort_id"));
						model.setCategoryId(json.optInt("category_id"));
						model.setParentCategoryId(json.optInt("filter_category_id", -1));
						model.setMultiselect(json.optInt("multiselect", 1) != 0);
						model.setRequired(json.optInt("required", 1) != 0);
						model.setBranchId(json.getInt("branch_id"));
						model.setChallenge(json.getInt("challenge") == 1);
						batch.insert(model);
					}
					catch(JSONException e) {
						throw new RuntimeException(e);
					}
				}
				
				// Runs only after every element has parsed, so a bad element throws before this
				// point.
				try {
					batch.execute();
				}
				catch(SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public final void onFinish() {
				chainStep(new VCCurrencySyncStep());
			}
		});
	}
	
	@Override
	protected final String getStepName() {
		return CategorySyncStep.class.getSimpleName();
	}
}
