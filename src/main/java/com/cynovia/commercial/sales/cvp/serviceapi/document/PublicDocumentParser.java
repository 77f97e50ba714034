/*
 * Maps a public document JSON object to a PublicDocument together with its versions. The type name
 * must resolve to a DocumentType, otherwise parsing stops with a RuntimeException. Each version is
 * parsed by PublicDocumentVersionParser and linked back to this document. Missing or non-array
 * versions give an empty collection.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.document;

import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicDocumentParser {

  /**
   * Parses information of a public document in JSONObject to PublicDocument objects.
   * 
   * @param jsonObject
   *          is the JSONObject containing information of the document.
   * @return PublicDocument containing information of the document.
   * @throws JSONException
   */
  public static PublicDocument parseDocument(final JSONObject jsonObject) throws JSONException {

    PublicDocument document = new PublicDocument();
    document.setId(jsonObject.getInt("id"));

    final DocumentType type = DocumentType.fromName(jsonObject.optString("type"));
    document.setType(type);

    // An unknown or missing type throws an unchecked RuntimeException, not JSONException, so
    // callers that catch only JSONException will not catch it.
    if (document.getType() == null) {
      throw new RuntimeException("No type X " + jsonObject.get("type"));
    }

    // A type value that parses as the number 3 forces ValueCalculator over whatever fromName
    // resolved. A non-numeric type gives optInt 0 and keeps the resolved type.
    if (jsonObject.optInt("type") == 3) {
      document.setType(DocumentType.ValueCalculator);
    }

    Collection<PublicDocumentVersion> versions = new ArrayList<PublicDocumentVersion>();
    // The instanceof check skips a versions value that is present but not an array, such as null
    // or an object, instead of throwing.
    if (jsonObject.has("versions") && jsonObject.get("versions") instanceof JSONArray) {
      JSONArray jsonVersionsArray = jsonObject.getJSONArray("versions");
      for (int i = 0; i < jsonVersionsArray.length(); i++) {
        JSONObject jsonVersion = jsonVersionsArray.getJSONObject(i);
        PublicDocumentVersion version = PublicDocumentVersionParser.parseVersion(jsonVersion);
        version.setDocument(document);
        versions.add(version);
      }
    }
    document.setDocumentVersions(versions);
    return document;
  }

}
