/*
 * Writes a folder's public document version with the same keys FolderPublicDocumentParser reads:
 * version_id, dataset, timestamp and operation.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.serializer;

import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderPublicDocumentSerializer {

    public static JSONObject toJson(FolderPublicDocument folderPublicDocument) throws JSONException {
        JSONObject folderPublicDocumentJSON = new JSONObject();
        folderPublicDocumentJSON.put("version_id", folderPublicDocument.getDocument().getId());
        // put with a null value removes the key, so a version without dataset text is sent with no
        // dataset key.
        folderPublicDocumentJSON.put("dataset", folderPublicDocument.getData());
        folderPublicDocumentJSON.put("timestamp", folderPublicDocument.getSyncTimestamp());
        // A null operation is sent as code 0.
        folderPublicDocumentJSON.put("operation", folderPublicDocument.getOperation() != null ? folderPublicDocument.getOperation().getCode() : 0);
        return folderPublicDocumentJSON;
    }

}
