/*
 * Builds one DMTScene from JSON, with only "id" required among its own fields. Each object in its
 * optional "options" array becomes a DMTOption linked back to the scene. DMTParser calls it once
 * per scene.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.DMTOption;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class DMTSceneParser {

    public static DMTScene parseDMTScene(JSONObject jsonDmtScene) throws JSONException {
        DMTScene dmtScene = new DMTScene();

        dmtScene.setId(jsonDmtScene.getInt("id"));
        // Text fields use optString, so absent keys give empty strings rather than failing.
        dmtScene.setResponse(jsonDmtScene.optString("response"));
        dmtScene.setCommentary(jsonDmtScene.optString("commentary"));
        dmtScene.setFilename(jsonDmtScene.optString("filename"));
        dmtScene.setExtension(jsonDmtScene.optString("extension"));
        dmtScene.setMimeType(jsonDmtScene.optString("mime_type"));
        dmtScene.setPreviewUrl(jsonDmtScene.optString("preview_url"));

        try{
            Collection<DMTOption> options = new ArrayList<>();
            if (jsonDmtScene.has("options")) {
                JSONArray jsonOptions = jsonDmtScene.optJSONArray("options");
                for (int i =0; i<jsonOptions.length(); i++) {
                    JSONObject jsonOption = jsonOptions.getJSONObject(i);

                    DMTOption option = new DMTOption();
                    // Each option needs both "id" and "sort_id"; if either is missing, the whole
                    // scene aborts with a JSONException.
                    option.setId(jsonOption.getInt("id"));
                    option.setOption(jsonOption.optString("option"));
                    // A missing next scene id reads as 0.
                    option.setNextDecisionSceneId(jsonOption.optInt("next_content_decision_scene_id"));
                    option.setSortId(jsonOption.getInt("sort_id"));
                    option.setDmtScene(dmtScene);

                    options.add(option);
                }
            }

            // Options are set as an empty list when the key is absent.
            dmtScene.setOptions(options);
        } catch (NullPointerException ex){
            // A NullPointerException while building options is rethrown as a RuntimeException
            // carrying its text.
            throw new RuntimeException("dmtScene is null: "+ex);
        }

        return dmtScene;
    }
}
