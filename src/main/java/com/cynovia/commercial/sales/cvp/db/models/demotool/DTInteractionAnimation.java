/*
 * ORMLite entity for a frame range of an animation, tied to one DTInteractionOptions row through
 * the interaction_options_id foreign key; that options entity loads these rows eagerly and queues
 * them for deletion in its fullDelete.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "dt_interaction_animations")
public class DTInteractionAnimation {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int start, end, display;

    @DatabaseField(columnName = "interaction_options_id", foreign = true)
    private DTInteractionOptions options;

    /**
     * Both ends count, so start 10 and end 19 give 10 frames; end equal to start gives 1, and end
     * below start gives zero or a negative count.
     */
    public int getFramesCount() {
        return end - start + 1;
    }

    public int getId() {
        return id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public DTInteractionOptions getOptions() {
        return options;
    }

    public void setOptions(DTInteractionOptions options) {
        this.options = options;
    }
}
