/*
 * Builds one DTInteractionContent from a JSON object made of a required type, optional translation
 * and position lists, and an optional icon. Each translation and position gets a back-reference to
 * the content that owns it. DTInteractionParser calls this for every entry in an interaction's
 * content array and then links the result to that interaction.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.demotool;

import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentPosition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DTInteractionContentParser {
  public static DTInteractionContent parseContent(JSONObject jsonContent) throws JSONException {
    DTInteractionContent content = new DTInteractionContent();
    content.setType(jsonContent.getString("type"));

    ArrayList<DTContentTranslation> translations = new ArrayList<DTContentTranslation>();
    JSONArray translationsArray = jsonContent.optJSONArray("translations");
    // A missing or non-array translations key leaves the list empty rather than null, so
    // setTranslations always receives a list. Inside each entry, locale and content are required
    // and throw if absent.
    if (translationsArray != null) {
      for (int t = 0; t < translationsArray.length(); t++) {
        JSONObject jsonTranslation = translationsArray.getJSONObject(t);
        DTContentTranslation translation = new DTContentTranslation();
        translation.setLocale(jsonTranslation.getString("locale"));
        translation.setContent(jsonTranslation.getString("content"));
        translation.setInteractionContent(content);
        translations.add(translation);
      }
    }
    content.setTranslations(translations);

    ArrayList<DTContentPosition> positions = new ArrayList<DTContentPosition>();
    JSONArray positionsArray = jsonContent.optJSONArray("positions");
    // Positions follow the same rule: an empty list when the key is absent, with x and y required
    // per entry.
    if (positionsArray != null) {
      for (int p = 0; p < positionsArray.length(); p++) {
        JSONObject jsonPosition = positionsArray.getJSONObject(p);
        DTContentPosition position = new DTContentPosition();
        position.setX(jsonPosition.getInt("x"));
        position.setY(jsonPosition.getInt("y"));
        position.setContent(content);
        positions.add(position);
      }
    }
    content.setPositions(positions);

    // The icon fields stay unset when there is no icon object. The version is looked up through
    // StorageFiles by filename instead of being read from the JSON, and a missing filename gives
    // an empty name.
    if (jsonContent.optJSONObject("icon") != null) {
      JSONObject jsonIcon = jsonContent.optJSONObject("icon");
      String iconName = jsonIcon.optString("filename");
      content.setIconName(iconName);
      int iconVersion = StorageFiles.getLatestDemoIconVersion(iconName);
      content.setIconVersion(iconVersion);
    }
    return content;
  }
}
