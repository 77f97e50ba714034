/*
 * ORMLite entity for one piece of content attached to an interaction, typed by one of the TYPE_
 * strings and able to name an icon by name and version. Its translations and positions are child
 * rows loaded eagerly with it. fullDelete queues those children for removal in a BulkBatch and
 * leaves deleting this row to the caller, while getTranslation picks the child matching a
 * language.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

@DatabaseTable(tableName = "dt_interaction_content")
public class DTInteractionContent {

    /**
     * The COLUMN_ names are shared with the field annotations below so queries can refer to the
     * same column names; type is meant to hold one of the TYPE_ values, though nothing here checks
     * it.
     */
    public static final String
        COLUMN_INTERACTION_ID = "interaction_id",
        COLUMN_ICON_NAME = "icon_name",
        COLUMN_ICON_VERSION = "icon_version",

        TYPE_ICON = "icon",
        TYPE_INSTRUCTION = "instruction",
        TYPE_INTERACTION = "interaction",
        TYPE_LABEL = "label";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_ICON_NAME)
    private String iconName;

    /**
     * Together with iconName this identifies an icon by name and version, as DTIcon builds its
     * stored file names from a name and version pair.
     */
    @DatabaseField(columnName = COLUMN_ICON_VERSION)
    private int iconVersion;

    @DatabaseField
    private String type;

    /**
     * Stored as the interaction_id column; ORMLite fills only the referenced row's id unless the
     * foreign object is refreshed.
     */
    @DatabaseField(columnName = COLUMN_INTERACTION_ID, foreign = true)
    private DTInteraction interaction;

    /**
     * Eager collections are filled when this row is read, so callers get the children without a
     * separate query.
     */
    @ForeignCollectionField(eager = true)
    private Collection<DTContentTranslation> translations;

    @ForeignCollectionField(eager = true)
    private Collection<DTContentPosition> positions;

    /**
     * Both collections must be non-null here, unlike getTranslation, which checks; only the child
     * rows are queued, not this content row.
     */
    public void fullDelete(BulkBatch batch) {
        for (DTContentTranslation translation : getTranslations()) {
            batch.delete(translation);
        }

        for (DTContentPosition position : getPositions()) {
            batch.delete(position);
        }
    }

    /**
     * Returns the first translation whose locale matches case-insensitively, so "EN" finds "en";
     * null when the collection is null, empty, or has no match.
     */
    public DTContentTranslation getTranslation(String language) {
        if (translations != null) {
            for (DTContentTranslation translation : translations) {
                if (translation.getLocale().equalsIgnoreCase(language)) {
                    return translation;
                }
            }
        }

        return null;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Collection<DTContentTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(Collection<DTContentTranslation> translations) {
        this.translations = translations;
    }

    public Collection<DTContentPosition> getPositions() {
        return positions;
    }

    public void setPositions(Collection<DTContentPosition> positions) {
        this.positions = positions;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getIconVersion() {
        return iconVersion;
    }

    public void setIconVersion(int iconVersion) {
        this.iconVersion = iconVersion;
    }

    public DTInteraction getInteraction() {
        return interaction;
    }

    public void setInteraction(DTInteraction interaction) {
        this.interaction = interaction;
    }
}
