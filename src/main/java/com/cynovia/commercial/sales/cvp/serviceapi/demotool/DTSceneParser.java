/*
 * Maps a scene JSON object to a DTScene with its outgoing transitions. The scene id is required.
 * Each transition stores only numeric ids of the interaction and the target scene, plus a
 * reference to the scene it starts from. Missing transitions give an empty list.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.demotool;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTScene;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTSceneTransition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DTSceneParser {

    public static DTScene parseScene(JSONObject jsonScene) throws JSONException {

        DTScene scene = new DTScene();
        scene.setServerId(jsonScene.getInt("id"));

        // transitions
        ArrayList<DTSceneTransition> sceneTransitions = new ArrayList<DTSceneTransition>();
        JSONArray transitionsArray = jsonScene.optJSONArray("transitions");
        if (transitionsArray != null) {
            for (int t = 0; t < transitionsArray.length(); t++) {
                JSONObject jsonTransition = transitionsArray.getJSONObject(t);
                DTSceneTransition transition = new DTSceneTransition();
                // Both ids are required per transition. The target scene is kept as an id, not
                // resolved to an object, so it may name a scene parsed later.
                transition.setInteractionId(jsonTransition.getInt("interaction_id"));
                transition.setSceneId(jsonTransition.getInt("scene_id"));
                transition.setStartScene(scene);

                sceneTransitions.add(transition);
            }
        }
        scene.setTransitions(sceneTransitions);
        return scene;
    }
}
