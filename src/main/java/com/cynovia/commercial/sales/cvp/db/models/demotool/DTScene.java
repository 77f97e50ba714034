/*
 * ORMLite entity for one scene of a demo tool, carrying both a locally generated id and a server
 * id. Its outgoing DTSceneTransition rows are loaded eagerly, and fullDelete queues them for
 * removal in a BulkBatch, leaving this row to the caller. Scenes sort by their local id.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

@DatabaseTable(tableName = "dt_scenes")
public class DTScene implements Comparable<DTScene> {

    public static final String
        COLUMN_DEMO_TOOL_ID = "demo_tool_id",
        COLUMN_SERVER_ID = "server_id";

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Kept apart from the generated id, so local and server numbering are independent.
     */
    @DatabaseField(columnName = COLUMN_SERVER_ID)
    private int serverId;

    @DatabaseField(columnName = COLUMN_DEMO_TOOL_ID, foreign = true)
    DemoTool demoTool;

    @ForeignCollectionField(eager = true)
    Collection<DTSceneTransition> transitions;

    /**
     * Requires the transitions collection to be non-null, as it is once the row is read with its
     * eager collection.
     */
    public void fullDelete(BulkBatch batch) {
        for (DTSceneTransition sceneTransition : getTransitions()) {
            batch.delete(sceneTransition);
        }
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Collection<DTSceneTransition> getTransitions() {
        return transitions;
    }

    public void setTransitions(Collection<DTSceneTransition> transitions) {
        this.transitions = transitions;
    }

    public DemoTool getDemoTool() {
        return demoTool;
    }

    public void setDemoTool(DemoTool demoTool) {
        this.demoTool = demoTool;
    }

    @Override
    public int compareTo(DTScene another) {
        // Orders by local id ascending using comparisons instead of subtraction, so extreme ids
        // cannot overflow; ids 3 and 7 give -1.
        return id > another.id ? 1 : id < another.id ? -1 : 0;
    }
}
