/*
 * parseTag builds a detached Tag from JSON. markInitialTags rewrites the "initial" column of
 * stored tags so that only the ids listed in a JSON "tags" array carry it, using a Tag DAO from
 * DatabaseManager and up to two UPDATE statements.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class TagParser {

    public static Tag parseTag(JSONObject jsonTag) throws JSONException {
        Tag tag = new Tag();

        tag.setId(jsonTag.getInt("id"));

        // Parent and category are set only when the key exists and is not JSON null, as stubs
        // holding just the id; {"id":7,"parent_id":3} gets a parent Tag built from 3.
        tag.setParentTag(jsonTag.has("parent_id") && !jsonTag.get("parent_id").equals(JSONObject.NULL)
                ? new Tag(jsonTag.getInt("parent_id"))
                : null);
        tag.setCategory(jsonTag.has("category_id") && !jsonTag.get("category_id").equals(JSONObject.NULL)
                ? new Category(jsonTag.getInt("category_id"))
                : null);

        return tag;
    }

    public static boolean markInitialTags(JSONObject jsonTag){
        try {
            Dao<Tag,Integer> tagDao = DatabaseManager.getDao2(Tag.class);
            //First, mark all tags as 'not initial'
            UpdateBuilder<Tag,Integer> updateBuilder = tagDao.updateBuilder();
            // This update has no where clause, so it clears the flag on every row.
            updateBuilder.updateColumnValue("initial", false);
            updateBuilder.update();
            //...and then mark only fetched tags as initial
            if(jsonTag.has("tags")){
                JSONArray jsonInitialTags= jsonTag.getJSONArray("tags");
                if(jsonInitialTags.length()>0){
                    updateBuilder = tagDao.updateBuilder();
                    Where<Tag,Integer> where = updateBuilder.where();
                    // Each idEq adds one clause, and the or call after the loop joins the last n
                    // of them, so ids [4,9] give id = 4 OR id = 9.
                    for(int i=0; i<jsonInitialTags.length(); ++i) {
                        int tagIdentifier = jsonInitialTags.getInt(i);
                        where.idEq(tagIdentifier);
                    }
                    where.or(jsonInitialTags.length());
                    updateBuilder.updateColumnValue("initial", true);
                    updateBuilder.update();
                    // Returns true only after a non-empty list was applied; a missing or empty
                    // "tags" array leaves all tags cleared and yields false.
                    return true;
                }
            }
        } catch (SQLException ex){
            // Database and JSON failures both leave as unchecked RuntimeExceptions.
            throw new RuntimeException(ex);
        } catch (JSONException ex){
            throw new RuntimeException(ex);
        }

        return false;
    }

}
