/*
 * Downloads the client folder layout when the network is up and no structure is stored yet. It
 * saves the layout in one bulk batch as a single structure row with its fields and field types.
 * The server's JSON object is keyed by tab id, and each value becomes a field tied to the
 * structure. The step then hands over to WizardSyncStep: from the response handler's onFinish when
 * a request was made, or straight away when it was skipped.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.clientfolder.ClientFolderStructureDao;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderFieldType;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderStructure;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.clientfolder.ClientFolderParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFolderSync extends SyncStep {
    @Override
    protected final void performStep() {
        // A structure table that already holds data skips the request entirely.
        if (ApiRequests.isNetworkAvailable() && ClientFolderStructureDao.isEmpty()) {
            final BulkBatch bulkBatch = new BulkBatch();
            ApiRequests.getWithResponse("clientFolderStructure", new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        ClientFolderStructure folderStructure = new ClientFolderStructure();

                        // The id is fixed at 1, so there is a single structure row, which is safe
                        // because this code only runs when the table is empty.
                        folderStructure.setId(1);

                        Collection<ClientFolderField> treeFields = new ArrayList<>();
                        // Each top-level key is a tab id: {"a":{...},"b":{...}} yields two fields,
                        // parsed from the two values with "a" and "b" passed as folderTabId.
                        Iterator<String> folderTabsJsonIterator = response.keys();
                        while (folderTabsJsonIterator.hasNext()) {
                            String folderTabId = folderTabsJsonIterator.next();
                            JSONObject clientFolderFieldJson = response.getJSONObject(folderTabId);
                            ClientFolderField clientFolderField = ClientFolderParser.parseField(clientFolderFieldJson, folderTabId);
                            clientFolderField.setClientFolderStructure(folderStructure);
                            treeFields.add(clientFolderField);
                        }
                        folderStructure.setFolderFields(treeFields);
                        // The structure is queued before its fields, and each field before its
                        // types, so the rows that others point at come first in the batch.
                        bulkBatch.insert(folderStructure);

                        if (AppConfig.debugMode)
                            Log.d("synclog", "Sync step" + 7 + "clientFolder " + folderStructure.toString());

                        for (ClientFolderField clientFolderField : folderStructure.getFolderFields()) {
                            bulkBatch.insert(clientFolderField);
                            // A field with no type list is queued on its own.
                            if (clientFolderField.getFolderFieldTypes() != null) {
                                for (ClientFolderFieldType folderFieldType : clientFolderField.getFolderFieldTypes())
                                    bulkBatch.insert(folderFieldType);
                            }
                        }

                        // Nothing is written until this call, and a JSON or SQL error before or
                        // during it is rethrown unchecked.
                        bulkBatch.execute();
                    } catch (JSONException | SQLException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onFailure(Throwable error, JSONObject errorResponse) {
                    super.onFailure(error, errorResponse);
                    Log.e("synclog", "Sync step clientFolder request failed", error);
                }

                @Override
                public void onFinish() {
                    // The next step is chained here rather than in onSuccess or onFailure.
                    chainStep(new WizardSyncStep());
                }
            });
        } else {
            chainStep(new WizardSyncStep());
        }
    }

    @Override
    protected final String getStepName() {
        return ClientFolderSync.class.getSimpleName();
    }
}
