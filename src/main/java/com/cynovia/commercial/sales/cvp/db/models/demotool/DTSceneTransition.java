/*
 * ORMLite entity for a transition that leaves one scene; the start scene is a foreign reference,
 * while the triggering interaction and the destination scene are stored as bare int ids. DTScene
 * loads these rows eagerly as its transitions.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "dt_scene_transitions")
public class DTSceneTransition {

    public static final String
        COLUMN_INTERACTION_ID = "interaction_id",
        COLUMN_START_SCENE_ID = "start_scene_id",
        COLUMN_SCENE_ID = "scene_id";

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Only this column is a foreign object, which is what lets DTScene collect its transitions.
     */
    @DatabaseField(columnName = COLUMN_START_SCENE_ID, foreign = true)
    private DTScene startScene;

    /**
     * Plain ints, not foreign references, so ORMLite neither resolves nor constrains them; callers
     * look the rows up themselves.
     */
    @DatabaseField(columnName = COLUMN_INTERACTION_ID)
    private int interactionId;

    @DatabaseField(columnName = COLUMN_SCENE_ID)
    private int sceneId;

    public int getId() {
        return id;
    }

    public int getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(int interactionId) {
        this.interactionId = interactionId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public DTScene getStartScene() {
        return startScene;
    }

    public void setStartScene(DTScene startScene) {
        this.startScene = startScene;
    }
}
