/*
 * Builds one FolderPublicDocument from a version entry of a folder response and keeps the raw
 * dataset text plus, when that text parses, a JSON object made from it. version_id, operation and
 * timestamp are required; dataset is optional.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parser.folder;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderPublicDocumentParser {

    public static FolderPublicDocument parse(JSONObject json) throws JSONException {
        FolderPublicDocument folderPublicDocument = new FolderPublicDocument();
        int documentId = json.getInt("version_id");
        folderPublicDocument.setDocument(new PublicDocumentVersion(documentId));
        folderPublicDocument.setOperation(SyncAction.fromCode(json.getInt("operation")));
        folderPublicDocument.setTimeStamp(json.getLong("timestamp"));
        String data = null;
        // A missing or JSON-null dataset leaves data null; an empty string is kept as data but not
        // parsed.
        if (!json.isNull("dataset")) {
            data = json.optString("dataset");
        }
        folderPublicDocument.setData(data);

        JSONObject dataJSONObject = null;
        try {
            if (data != null && data.length() > 0) {
                dataJSONObject = JSONObjectInstrumentation.init(data);
            }
            // If the dataset text fails to parse, the exception jumps past this setter, so the
            // object is returned with its raw data but no parsed object set.
            folderPublicDocument.setDataJSONObject(dataJSONObject);
        } catch (JSONException e) {
            //an unparsable dataset is ignored
        }
        return folderPublicDocument;
    }
}
