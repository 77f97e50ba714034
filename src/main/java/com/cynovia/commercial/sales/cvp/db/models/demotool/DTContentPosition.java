package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of an interaction content, in scene coordinates. The first two of a content are its
 * top-left and bottom-right corners, or a gesture's start and end.
 */
@DatabaseTable(tableName = "dt_content_positions")
public class DTContentPosition {

    public static final String COLUMN_CONTENT_ID = "content_id";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int x, y;

    @DatabaseField(columnName = COLUMN_CONTENT_ID, foreign = true)
    private DTInteractionContent content;

    public DTContentPosition() {
    }

    public DTContentPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setContent(DTInteractionContent content) {
        this.content = content;
    }
}
