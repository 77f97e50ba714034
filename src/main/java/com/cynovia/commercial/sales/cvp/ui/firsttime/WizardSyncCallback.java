/*
 * Feeds the first-time flow its steps after a sync. The loaded steps are written straight into the
 * flow's wizards field and sorted by sortId before the WizardCallback is told. The sync's start is
 * passed on to the callback's onStart.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.StepWizardParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the wizard steps once a sync ends, failed or not, from the repo when stored and otherwise
 * from the "wizard" endpoint. It reports the sorted steps through onWizardsLoaded, then onSuccess.
 */
final class WizardSyncCallback extends SyncTask.SyncCallback<SyncTask> {

    final FirstTimeFlow flow;

    final FirstTimeFlow.WizardCallback callback;

    WizardSyncCallback(FirstTimeFlow firsttimeflow, FirstTimeFlow.WizardCallback wizardcallback) {
        super();
        flow = firsttimeflow;
        callback = wizardcallback;
    }

    @Override
    public final void onStart() {
        callback.onStart();
    }

    @Override
    public final void onComplete() {
        flow.wizards = StepWizardRepo.getAll();
        if (flow.wizards == null || flow.wizards.length == 0) {
            // Nothing stored yet: fetch the wizard steps and store them
            final BulkBatch batch = new BulkBatch();
            ApiRequests.getWithResponse("wizard", new CvpResponseHandler() {

                @Override
                public final void onSuccess(int i, JSONArray jsonarray) {
                    logJSON((new StringBuilder("Response wizard\n")).append(jsonarray).toString());
                    List list = new ArrayList();
                    try {
                        // An empty response array leaves flow.wizards empty, and the next
                        // completion fetches again.
                        for (int j = 0; j < jsonarray.length(); j++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(j);
                            StepWizard stepwizard = StepWizardParser.parseStepWizard(jsonobject);
                            batch.insert(stepwizard);
                            list.add(stepwizard);
                        }

                        // The flow gets the steps before the batch is written, so a failure in
                        // execute still throws after flow.wizards is set.
                        flow.wizards = (StepWizard[]) list.toArray(new StepWizard[list.size()]);
                        batch.execute();
                    } catch (JSONException jsonexception) {
                        throw new RuntimeException(jsonexception);
                    } catch (SQLException sqlexception) {
                        throw new RuntimeException(sqlexception);
                    }
                    sortWizards();
                    callback.onSuccess();
                }

                // Finishing the request does nothing here; the callback is told only through
                // onSuccess.
                @Override
                public final void onFinish() {
                }
            });
        } else {
            sortWizards();
            callback.onSuccess();
        }
    }

    private void sortWizards() {
        Arrays.sort(flow.wizards, new Comparator() {

            @Override
            public final int compare(Object obj, Object obj1) {
                StepWizard stepwizard = (StepWizard) obj;
                StepWizard stepwizard1 = (StepWizard) obj1;
                // Sorts ascending by sortId; for example, sortIds 3, 1, 2 come out as 1, 2, 3.
                return stepwizard.getSortId() - stepwizard1.getSortId();
            }
        });
        // The array handed over is the same one the flow holds.
        callback.onWizardsLoaded(flow.wizards);
    }

    @Override
    public final void onFinish2() {
    }

    @Override
    public final void onError(Throwable throwable) {
        onComplete();
    }
}
