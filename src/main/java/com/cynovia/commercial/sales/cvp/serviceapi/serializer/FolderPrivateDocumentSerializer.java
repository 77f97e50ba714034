/*
 * Writes a folder's private document link as the JSON object that FolderParser reads back: the
 * document's backend id, the sync timestamp and the operation code.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.serializer;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderPrivateDocumentSerializer {

    public static JSONObject toJson(FolderPrivateDocument folderPrivateDocument) throws JSONException {
        JSONObject folderPrivateDocumentJSON = new JSONObject();
        // getDocument must return a document here, because its backend id is read directly.
        folderPrivateDocumentJSON.put("privatedocument_id", folderPrivateDocument.getDocument().getBackendId());
        folderPrivateDocumentJSON.put("timestamp", folderPrivateDocument.getSyncTimestamp());
        // A null sync operation is sent as code 0; the log line below runs only in debug mode.
        folderPrivateDocumentJSON.put("operation", folderPrivateDocument.getSyncOperation() != null ? folderPrivateDocument.getSyncOperation().getCode() : 0);
        if (AppConfig.debugMode) {
            Log.d("mira", "toJSON FPD = " + folderPrivateDocumentJSON + " " + folderPrivateDocument.getDocument());
        }
        return folderPrivateDocumentJSON;
    }

}
