/*
 * Builds a DMT from JSON. The id, scenario text and starting scene id are read first, then each
 * object in the optional "scenes" array goes through DMTSceneParser and gets a back-reference to
 * the DMT.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;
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
public final class DMTParser {

    public static DMT parseDMT(JSONObject jsonDmt) throws JSONException {
        DMT dmt = new DMT();

        dmt.setId(jsonDmt.getInt("id"));
        dmt.setGameScenario(jsonDmt.optString("game_scenario"));
        // A missing starting scene id reads as 0.
        dmt.setBaseDecisionSceneId(jsonDmt.optInt("base_content_decision_scene_id"));

        try{
            Collection<DMTScene> scenes = new ArrayList<>();
            if (jsonDmt.has("scenes")) {
                JSONArray jsonScenes = jsonDmt.optJSONArray("scenes");
                for (int i =0; i<jsonScenes.length(); i++) {
                    JSONObject jsonScene = jsonScenes.getJSONObject(i);
                    DMTScene scene = DMTSceneParser.parseDMTScene(jsonScene);
                    scene.setDmt(dmt);
                    scenes.add(scene);
                }
            }

            // The scene collection is set even when "scenes" is absent, as an empty list.
            dmt.setScenes(scenes);
        } catch (NullPointerException ex){
            // A NullPointerException while building scenes is rethrown as a RuntimeException
            // carrying its text.
            throw new RuntimeException("myofferplanningtool is null: "+ex);
        }

        return dmt;
    }

}
