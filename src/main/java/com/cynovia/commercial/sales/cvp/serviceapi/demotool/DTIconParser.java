/*
 * Converts a JSON array of icon objects into DTIcon instances, keeping array order. Fields are
 * read leniently: a missing id or version gives 0 and a missing name or filename gives an empty
 * string. Only an element that is not an object throws JSONException.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.demotool;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTIcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DTIconParser {
  public static ArrayList<DTIcon> parseIcons(final JSONArray iconsArray) throws JSONException {
    ArrayList<DTIcon> icons = new ArrayList<DTIcon>();
    for (int i = 0; i < iconsArray.length(); i++) {
      JSONObject jsonIcon = iconsArray.getJSONObject(i);
      DTIcon icon = new DTIcon();
      icon.setId(jsonIcon.optInt("id"));
      icon.setVersion(jsonIcon.optInt("version"));
      icon.setName(jsonIcon.optString("name"));
      icon.setFileName(jsonIcon.optString("filename"));

      icons.add(icon);
    }
    return icons;
  }
}
