/*
 * Maps one public document version JSON object to a PublicDocumentVersion. Type, title,
 * visibility, tags and dates are read first. Then come rules that depend on the type:
 * pre-published state, URL and extension handling for file documents, and template, frame or sound
 * data. Because later steps branch on the type, it is resolved, and must be non-null, before
 * anything else. PublicDocumentParser calls this for each entry in a document's versions array.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.document;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.util.UrlExtensions;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicDocumentVersionParser {
  /**
   * Parses information of a version in JSONObject to PublicDocumentVersion objects.
   * 
   * @param jsonObject
   *          is the JSONObject containing information of the version.
   * @return PublicDocumentVersion containing information of the version.
   * @throws JSONException
   */
  public static PublicDocumentVersion parseVersion(final JSONObject jsonObject) throws JSONException {
    final PublicDocumentVersion version = new PublicDocumentVersion();

    version.setId(jsonObject.getInt("id"));
    final DocumentType type = DocumentType.fromName(jsonObject.optString("type"));
    version.setType(type);

    // This has the same rule as the document parser: an unknown type aborts with a
    // RuntimeException, and a numeric 3 then forces ValueCalculator.
    if (version.getType() == null) {
      throw new RuntimeException("No type X " + jsonObject.get("type"));
    }

    if (jsonObject.optInt("type") == 3) {
      version.setType(DocumentType.ValueCalculator);
    }

    try {
      // A missing title does not fail the version and falls back to "??".
      version.setTitle(jsonObject.getString("title"));
    } catch (Exception e) {
      new StringBuilder("No title for ").append(jsonObject);
      version.setTitle("??");
    }

    // A missing base_file_id makes the version its own base. For example, a version with id 42 and
    // no base_file_id gets base id 42.
    version.setBaseId(jsonObject.optInt("base_file_id", version.getId()));

    // Visibility defaults to visible. Only an explicit 0 hides the version.
    version.setVisible(jsonObject.optInt("visible", 1) != 0);

    Collection<PublicDocumentTag> tags = new ArrayList<PublicDocumentTag>();
    if (jsonObject.has("tags") && jsonObject.get("tags") instanceof JSONArray) {
      JSONArray jsonTagsArray = jsonObject.getJSONArray("tags");
      for (int i = 0; i < jsonTagsArray.length(); i++) {
        tags.add(new PublicDocumentTag(version, jsonTagsArray.getInt(i)));
      }
    }
    version.setDocumentTags(tags);
    version.setDateCreated(jsonObject.optLong("date_created", -1));
    version.setDatePublished(jsonObject.optLong("date_published", -1));
    // Deletion is shown by any non-zero date_deleted. Absence or 0 means not deleted.
    version.setDeleted(jsonObject.optLong("date_deleted", 0) != 0);
    version.setNumber(jsonObject.optInt("number"));

    // Only these three types get a pre-published flag: true when date_published is absent or 0.
    // For other types the flag is never set here.
    if (version.getType() == DocumentType.DiscoverySheet || version.getType() == DocumentType.ValueCalculator
      || version.getType() == DocumentType.DemoTool) {

      version.setPrePublished(jsonObject.optLong("date_published", 0) == 0);

    }

    // This extension may be replaced below for file documents that have no url.
    version.setExtension(jsonObject.optString("extension"));

    version.setSmallThumbnailURL(jsonObject.optString("thumb_small"));
    version.setMediumThumbnailURL(jsonObject.optString("thumb_medium"));
    version.setLargeThumbnailURL(jsonObject.optString("thumb_large"));
    version.setFileSize(jsonObject.optInt("filesize"));
    version.setImages(jsonObject.optInt("images"));

    if (version.getType() == DocumentType.FileDocument) {

      // When url is present, it is used, and the JSON extension is kept. Otherwise external_link
      // is used, and the extension is derived from that link.
      if (jsonObject.has("url")) {
        version.setUrl(jsonObject.optString("url"));
      } else {
        version.setUrl(jsonObject.optString("external_link"));

        version.setExtension(UrlExtensions.getExtension(version
            .getUrl()));
        if (AppConfig.debugMode) {
          Log.d("mira", "PublicDocumentVersion title=" + version.getTitle() + ", extension="
              + version.getExtension());
        }
      }

      // This runs after the URL is set, since the link checks are made on the version as
      // configured above.
      if (version.isYoutubeLink() || version.isNormalLink()) {

        version.setDownloaded(true);

      }
    }

    version.setFileCategoryId(jsonObject.optInt("file_category_id"));

    // getType() is never null here because of the earlier throw, which this switch relies on to
    // avoid a NullPointerException.
    switch (version.getType()) {

      case ValueCalculator:
        // -1 means no template id was given.
        version.setTemplateId(jsonObject.optInt("template_id", -1));
        break;
      case DemoTool:
        // Frames and sounds are stored as the raw strings from the JSON, or as empty strings when
        // absent.
        version.setFrames(jsonObject.optString("frames"));
        version.setSounds(jsonObject.optString("sounds"));
        break;
      default:
        break;
    }

    return version;

  }
}
