/*
 * ORMLite row holding one locale's text for an interaction content. It is linked to that content
 * through the content_id foreign column.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The text of an interaction content (label, instruction) in one locale.
 */
@DatabaseTable(tableName = "dt_content_translations")
public class DTContentTranslation {

    public static final String COLUMN_CONTENT_ID = "content_id";

    /**
     * Assigned by ORMLite when the row is created, so a new translation leaves it 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String locale, content;

    /**
     * Same column name as DTContentPosition's link, so both child tables are filtered the same way
     * by content id.
     */
    @DatabaseField(columnName = COLUMN_CONTENT_ID, foreign = true)
    private DTInteractionContent interactionContent;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setInteractionContent(DTInteractionContent interactionContent) {
        this.interactionContent = interactionContent;
    }
}
