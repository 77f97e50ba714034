/*
 * Turns one folder object from a server JSON response into a Folder entity, and links each child
 * row (tags, category tags, public document versions, private documents) back to that same Folder
 * instance. Scalar fields are read first. Each child collection is then built and set, so the
 * Folder is fully populated only when parse returns. Public versions are handed to
 * FolderPublicDocumentParser, while private documents are matched against rows already stored
 * locally through PrivateDocumentDao. A missing required key such as id, name, type or tags makes
 * org.json throw JSONException, which parse passes to its caller.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parser.folder;

import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderCatTag;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderTag;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderParser {

    public static Folder parse(JSONObject json) throws JSONException {
        Folder folder = new Folder();
        folder.setId(json.getInt("id"));
        folder.setName(json.getString("name"));
        folder.setType(FolderType.fromCode(json.getInt("type")));
        // optString returns an empty string when description is absent, so a folder without a
        // description still parses.
        folder.setDescription(json.optString("description"));

        //tags
        Collection<FolderTag> folderTags = new ArrayList<FolderTag>();
        // tags is required, unlike cat_tags below: getJSONArray throws JSONException when the key
        // is missing or not an array. Each integer becomes a FolderTag linked to this folder, so
        // [3, 7] yields two tags with ids 3 and 7.
        JSONArray tagsJson = json.getJSONArray("tags");
        for (int j = 0; j < tagsJson.length(); j++) {
            folderTags.add(new FolderTag(folder, tagsJson.getInt(j)));
        }
        folder.setFolderTags(folderTags);

        //cat_tags
        Collection<FolderCatTag> folderCatTags = new ArrayList<FolderCatTag>();
        // has() alone is true for a key mapped to JSON null, so the extra NULL check is what lets
        // an explicit null, like a missing key, end in an empty collection instead of an
        // exception.
        if (json.has("cat_tags") && json.get("cat_tags") != JSONObject.NULL) {
            JSONArray catTagsJson = json.getJSONArray("cat_tags");
            for (int j = 0; j < catTagsJson.length(); j++) {
                folderCatTags.add(new FolderCatTag(folder, catTagsJson.getInt(j)));
            }
        }
        folder.setFolderCatTags(folderCatTags);

        //client
        JSONObject clientJson = json.optJSONObject("client");
        // optJSONObject yields null when client is missing or not an object; then only the
        // opportunity id is set, to "0", the same default used when a client object lacks
        // opportunity.
        if (clientJson != null) {
            folder.setClientAccountNumber(clientJson.optString("accountNumber"));
            folder.setOpportunityId(clientJson.optString("opportunity", "0"));
            folder.setClientStreet(clientJson.optString("street"));
            folder.setClientCity(clientJson.optString("city"));
            folder.setClientCountry(clientJson.optString("country"));
            folder.setClientPostal(clientJson.optString("postal"));
        } else {
            folder.setOpportunityId("0");
        }

        //versions
        Collection<FolderPublicDocument> folderPublicDocuments = new ArrayList<FolderPublicDocument>();
        // isNull is true for both a missing key and JSON null, so either case leaves an empty list
        // of versions rather than throwing.
        if (!json.isNull("versions")) {
            JSONArray publicDocumentsJson = json.getJSONArray("versions");
            for (int j = 0; j < publicDocumentsJson.length(); j++) {
                JSONObject publicDocumentJson = publicDocumentsJson.getJSONObject(j);
                // Entries whose operation is missing or null are dropped without error; the rest
                // are parsed and linked back to this folder.
                if (!publicDocumentJson.isNull("operation")) {
                    FolderPublicDocument folderPublicDocument = FolderPublicDocumentParser.parse(publicDocumentJson);
                    folderPublicDocument.setFolder(folder);
                    folderPublicDocuments.add(folderPublicDocument);
                }
            }
        }
        folder.setFolderPublicDocuments(folderPublicDocuments);

        //privatedocuments
        Collection<FolderPrivateDocument> folderPrivateDocuments = new ArrayList<FolderPrivateDocument>();
        if (!json.isNull("privatedocuments")) {
            JSONArray privateDocumentsJson = json.getJSONArray("privatedocuments");
            for (int j = 0; j < privateDocumentsJson.length(); j++) {
                JSONObject privateDocumentJson = privateDocumentsJson.getJSONObject(j);
                if (!privateDocumentJson.isNull("operation")) {
                    FolderPrivateDocument folderPrivateDocument = new FolderPrivateDocument();
                    // privatedocument_id is a backend id, so the document comes from the local
                    // store rather than from the JSON; operation and timestamp are required here
                    // and throw JSONException when absent.
                    folderPrivateDocument.setDocument(PrivateDocumentDao.getByBackendId(privateDocumentJson.getInt("privatedocument_id")));
                    folderPrivateDocument.setOperation(SyncAction.fromCode(privateDocumentJson.getInt("operation")));
                    folderPrivateDocument.setTimestamp(privateDocumentJson.getLong("timestamp"));
                    folderPrivateDocument.setFolder(folder);
                    //skip special hard deletes and documents missing locally
                    if(!folderPrivateDocument.isSpecialHardDelete() && folderPrivateDocument.getDocument() != null){
                        folderPrivateDocuments.add(folderPrivateDocument);
                    }
                }
            }
        }
        folder.setFolderPrivateDocuments(folderPrivateDocuments);

        return folder;
    }
}
