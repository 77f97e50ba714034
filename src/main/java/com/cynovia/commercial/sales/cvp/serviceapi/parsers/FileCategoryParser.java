/*
 * Copies four required fields of a JSON object into a new FileCategory; any missing or mistyped
 * field ends the call with a JSONException.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers;

import com.cynovia.commercial.sales.cvp.db.models.FileCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class FileCategoryParser {

    public static FileCategory parseFileCategory(JSONObject jsonFileCategory) throws JSONException{
        FileCategory fileCategory = new FileCategory();

        // The "i18n_id" key, not an "id" key, supplies the category id.
        fileCategory.setFileCategoryId(jsonFileCategory.getInt("i18n_id"));
        fileCategory.setLocale(jsonFileCategory.getString("locale"));
        fileCategory.setName(jsonFileCategory.getString("name"));
        fileCategory.setSortId(jsonFileCategory.getInt("sort_id"));

        return fileCategory;
    }

}
