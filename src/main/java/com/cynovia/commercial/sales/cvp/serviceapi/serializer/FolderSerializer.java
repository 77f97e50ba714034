/*
 * Builds the request bodies for sending a folder to the server: toPostJson for a folder being
 * created and toPutJson for an update. Both write the name, description, type code, tag ids and a
 * client object, and hand each document link to FolderPrivateDocumentSerializer or
 * FolderPublicDocumentSerializer. toPutJson also sends the id and category tags and always
 * includes documents, while toPostJson includes documents only when the folder's dirty state is
 * Insert. Any JSONException is rethrown as RuntimeException, so neither method declares a checked
 * exception.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.serializer;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderCatTag;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderSerializer {

    /**
     * Omits the id. A null type, name or description leaves that key out, since put with a null
     * value removes it rather than writing JSON null.
     */
    public static JSONObject toPostJson(Folder folder) {
        try {
            JSONObject folderJSON = new JSONObject();
            folderJSON.put("name", folder.getName());
            if (folder.getType() != null) {
                folderJSON.put("type", folder.getType().getCode());
            }
            folderJSON.put("description", folder.getDescription());

            //tags
            if (folder.getFolderTags() != null) {
                JSONArray folderTagsJSON = new JSONArray();
                // Each FolderTag contributes its tag's id, so tags with ids 3 and 7 become [3, 7];
                // an empty collection still sends an empty array, while a null one omits tags.
                for (FolderTag folderTag : folder.getFolderTags()) {
                    folderTagsJSON.put(folderTag.getTag().getId());
                }
                folderJSON.put("tags", folderTagsJSON);
            }

            //client
            JSONObject folderClientJSON = new JSONObject();
            folderClientJSON.put("accountNumber", folder.getClientAccountNumber());
            folderClientJSON.put("opportunity", folder.getOpportunityId());
            folderClientJSON.put("street", folder.getClientStreet());
            folderClientJSON.put("city", folder.getClientCity());
            folderClientJSON.put("country", folder.getClientCountry());
            folderClientJSON.put("postal", folder.getClientPostal());
            folderJSON.put("client", folderClientJSON);

            //documents are only sent for new folders
            if (folder.getDirtyState() == SyncOperation.Insert) {
                //privatedocuments
                if (folder.getFolderPrivateDocuments() != null) {
                    JSONArray folderPrivateDocumentsJSON = new JSONArray();
                    for (FolderPrivateDocument folderPrivateDocument : folder.getFolderPrivateDocuments()) {
                        //refresh the private document before serializing
                        PrivateDocumentDao.refresh(folderPrivateDocument.getDocument());
                        JSONObject fpdJson = FolderPrivateDocumentSerializer.toJson(folderPrivateDocument);
                        folderPrivateDocumentsJSON.put(fpdJson);
                    }
                    folderJSON.put("privatedocuments", folderPrivateDocumentsJSON);
                }
                //versions
                if (folder.getFolderPublicDocuments() != null) {
                    JSONArray folderPublicDocumentsJSON = new JSONArray();
                    for (FolderPublicDocument folderPublicDocument : folder.getFolderPublicDocuments()) {
                        JSONObject fpdJson = FolderPublicDocumentSerializer.toJson(folderPublicDocument);
                        folderPublicDocumentsJSON.put(fpdJson);
                    }
                    folderJSON.put("versions", folderPublicDocumentsJSON);
                }
            }
            if (AppConfig.debugMode) {
                Log.d("mira", "Folder toPostJSON " + folderJSON);
            }
            return folderJSON;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike toPostJson, this always writes the id and sends documents whatever the dirty state.
     */
    public static JSONObject toPutJson(Folder folder) {
        try {
            JSONObject folderJSON = new JSONObject();
            folderJSON.put("id", folder.getId());
            folderJSON.put("name", folder.getName());
            folderJSON.put("description", folder.getDescription());
            if (folder.getType() != null) {
                folderJSON.put("type", folder.getType().getCode());
            } else {
                if (AppConfig.debugMode) {
                    Log.d("mira", "folder type null in folder=" + folder.getId() + ", name=" + folder.getName());
                }
            }

            //client
            JSONObject folderClientJSON = new JSONObject();
            folderClientJSON.put("accountNumber", folder.getClientAccountNumber());
            folderClientJSON.put("opportunity", folder.getOpportunityId());
            folderClientJSON.put("street", folder.getClientStreet());
            folderClientJSON.put("city", folder.getClientCity());
            folderClientJSON.put("country", folder.getClientCountry());
            folderClientJSON.put("postal", folder.getClientPostal());
            folderJSON.put("client", folderClientJSON);

            //tags
            if (folder.getFolderTags() != null) {
                JSONArray folderTagsJSON = new JSONArray();
                for (FolderTag folderTag : folder.getFolderTags()) {
                    folderTagsJSON.put(folderTag.getTag().getId());
                }
                folderJSON.put("tags", folderTagsJSON);
            }

            //cat_tags
            if (folder.getFolderCatTags() != null && folder.getFolderCatTags().size() > 0) {
                StringBuffer cat_tags = new StringBuffer();
                for (FolderCatTag folderCatTag : folder.getFolderCatTags()) {
                    if (cat_tags.length() > 0) {
                        cat_tags.append(",");
                    }
                    cat_tags.append(folderCatTag.getTag().getId());
                }
                folderJSON.put("cat_tags", cat_tags.toString());
            }

            //privatedocuments
            if (folder.getFolderPrivateDocuments() != null) {
                JSONArray folderPrivateDocumentsJSON = new JSONArray();
                for (FolderPrivateDocument folderPrivateDocument : folder.getFolderPrivateDocuments()) {
                    //refresh the private document before serializing
                    PrivateDocumentDao.refresh(folderPrivateDocument.getDocument());
                    JSONObject fpdJson = FolderPrivateDocumentSerializer.toJson(folderPrivateDocument);
                    folderPrivateDocumentsJSON.put(fpdJson);
                }
                folderJSON.put("privatedocuments", folderPrivateDocumentsJSON);
            }

            //versions
            if (folder.getFolderPublicDocuments() != null) {
                JSONArray folderPublicDocumentsJSON = new JSONArray();
                // Versions need no refresh step; each entry is written from the in-memory
                // FolderPublicDocument.
                for (FolderPublicDocument folderPublicDocument : folder.getFolderPublicDocuments()) {
                    JSONObject fpdJson = FolderPublicDocumentSerializer.toJson(folderPublicDocument);
                    folderPublicDocumentsJSON.put(fpdJson);
                }
                folderJSON.put("versions", folderPublicDocumentsJSON);
            }
            if (AppConfig.debugMode) {
                Log.d("mira", "Folder toPutJSON " + folderJSON);
            }
            return folderJSON;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
