/*
 * ORMLite row for one demo-tool interaction. It is linked to its DemoTool by demo_tool_id and owns
 * an eager collection of contents. Its options are attached from outside, not stored as a column.
 * fullDelete walks both children into a BulkBatch: each child's own rows are queued before the
 * child itself.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

/**
 * One user interaction of a demo tool (tap, drag, tilt, ...; typeId 1..9). serverId is what
 * DTSceneTransition.interaction_id refers to.
 */
@DatabaseTable(tableName = "dt_interactions")
public class DTInteraction {

    /**
     * These match the columnName values on the serverId, typeId and demoTool fields below.
     */
    public static final String
        COLUMN_DEMO_TOOL_ID = "demo_tool_id",
        COLUMN_SERVER_ID = "server_id",
        COLUMN_TYPE_ID = "type_id";

    /**
     * Local key generated on create; it differs from serverId.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_SERVER_ID)
    private int serverId;

    @DatabaseField
    private int start, end;

    @DatabaseField
    private String filename, extension, type;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_DEMO_TOOL_ID, foreign = true)
    private DemoTool demoTool;

    /**
     * eager = true makes ORMLite load the contents when the interaction is read. For an
     * interaction neither read from the database nor given setContents, this stays null, and
     * fullDelete then throws NullPointerException.
     */
    @ForeignCollectionField(eager = true)
    private Collection<DTInteractionContent> contents;

    /**
     * Not a column: DTInteractionOptions points at the interaction, and DemoToolDao sets it.
     */
    private DTInteractionOptions options;

    /**
     * Queues the children for deletion (contents with their translations and positions, and the
     * options with their animations); the interaction row itself is left to the caller.
     */
    public void fullDelete(BulkBatch batch) {
        // Each content's translations and positions are queued before the content row, so child
        // rows come ahead of their parent in the batch.
        for (DTInteractionContent content : getContents()) {
            content.fullDelete(batch);
            batch.delete(content);
        }
        // Null when options were never set, in which case only contents are queued.
        if (options != null) {
            options.fullDelete(batch);
            batch.delete(options);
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

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public DemoTool getDemoTool() {
        return demoTool;
    }

    public void setDemoTool(DemoTool demoTool) {
        this.demoTool = demoTool;
    }

    public Collection<DTInteractionContent> getContents() {
        return contents;
    }

    public void setContents(Collection<DTInteractionContent> contents) {
        this.contents = contents;
    }

    public DTInteractionOptions getOptions() {
        return options;
    }

    public void setOptions(DTInteractionOptions options) {
        this.options = options;
    }
}
