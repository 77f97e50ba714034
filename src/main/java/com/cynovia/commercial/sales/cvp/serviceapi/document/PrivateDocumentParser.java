/*
 * Maps a private document JSON object to a PrivateDocument. The extension is worked out in up to
 * two passes: first from original_filename, or the marker "youtubeLink" when that key is absent.
 * Then an external_link overrides it using UrlExtensions and marks the document as downloaded.
 * Without external_link, url is required.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.document;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.util.UrlExtensions;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateDocumentParser {

  /**
   * Parses information of a private document in JSONObject to PrivateDocument objects.
   * 
   * @param jsonDocument
   *          is the JSONObject containing information of the document.
   * @return PrivateDocument containing information of the document.
   * @throws JSONException
   */
  public static PrivateDocument parseDocument(JSONObject jsonDocument) throws JSONException {

    PrivateDocument privateDocument = new PrivateDocument();

    privateDocument.setBackendId(jsonDocument.getInt("id"));
    privateDocument.setTitle(jsonDocument.getString("title"));

    // The operation code is required. Its conversion to a SyncAction is left to
    // SyncAction.fromCode.
    final SyncAction op = SyncAction.fromCode(jsonDocument.getInt("operation"));

    privateDocument.setOperation(op);

    if (jsonDocument.has("original_filename")) {
      final String originalFileName = jsonDocument.getString("original_filename");
      privateDocument.setOriginalFileName(originalFileName);

      // The extension is the text after the last dot, and only when that dot is not the first
      // character. For example, "report.pdf" has its dot at index 6, giving "pdf", while
      // ".profile" (index 0) and "readme" (index -1) both give "unknown".
      final int ext = originalFileName.lastIndexOf('.');
      if (ext > 0) {
        privateDocument.setExtension(originalFileName.substring(ext + 1));
      } else {
        privateDocument.setExtension("unknown");
      }
      if (AppConfig.debugMode) {
        Log.d("mira", "PrivateDocument originalFileName=" + originalFileName + ", extension="
            + privateDocument.getExtension());
      }
    } else {
      // A missing original_filename sets "youtubeLink", which the external_link branch below can
      // still replace.
      privateDocument.setExtension("youtubeLink");
    }

    // This check runs after the filename branch on purpose, so a URL-derived extension wins over
    // the one taken from the filename.
    if (jsonDocument.has("external_link")) {
      privateDocument.setUrl(jsonDocument.getString("external_link"));
      privateDocument.setDownloaded(true);

      privateDocument.setExtension(UrlExtensions.getExtension(privateDocument
          .getUrl()));
      if (AppConfig.debugMode) {
        Log.d("mira", "PrivateDocument title=" + privateDocument.getTitle() + ", extension="
            + privateDocument.getExtension());
      }
    } else {
      // getString throws when there is neither external_link nor url, so one of the two must be
      // present.
      privateDocument.setUrl(jsonDocument.getString("url"));
    }
    // -1 marks an unknown creation date.
    privateDocument.setDateCreated(jsonDocument.optLong("date_created", -1));
    return privateDocument;
  }
}
