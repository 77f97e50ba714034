/*
 * ORMLite entity holding the playback settings of one interaction: reverse and scrub flags, a
 * choice between looping and playing through, a frame option with a specific frame, and a
 * direction. Settings are plain ints compared against the constants declared here. The frame
 * ranges to play are child DTInteractionAnimation rows loaded eagerly, and fullDelete queues them
 * for removal in a BulkBatch without deleting this row.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

@DatabaseTable(tableName = "dt_interaction_options")
public class DTInteractionOptions {

    public static final String COLUMN_INTERACTION_ID = "interaction_id";

    /**
     * Each group is a separate set of codes for one field: OPTION_ for option, CHOICE_ for choice,
     * DIRECTION_ for direction. The direction codes skip 2, so stored values must use these
     * constants rather than be counted.
     */
    public static final int
        OPTION_SPECIFIC_FRAME = 0,
        OPTION_NEXT_FRAME = 1,
        OPTION_LAST_FRAME = 2,

        CHOICE_LOOP = 0,
        CHOICE_PLAY_THROUGH = 1,

        DIRECTION_LEFT = 0,
        DIRECTION_RIGHT = 1,
        DIRECTION_CLOCKWISE = 3,
        DIRECTION_ANTI_CLOCKWISE = 4;

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Kept as ints rather than booleans; nothing here restricts their values.
     */
    @DatabaseField
    private int reverse, scrub;

    /**
     * A new, unsaved instance plays through and uses the last-frame option until set otherwise;
     * rows read back take the stored values.
     */
    @DatabaseField
    private int choice = CHOICE_PLAY_THROUGH, option = OPTION_LAST_FRAME;

    /**
     * Package-private, as is animations below, so classes in this package can reach them without
     * the accessors.
     */
    @DatabaseField(columnName = COLUMN_INTERACTION_ID, foreign = true)
    DTInteraction interaction;

    @DatabaseField
    private int frame;

    @DatabaseField
    private int direction;

    @ForeignCollectionField(eager = true)
    Collection<DTInteractionAnimation> animations;

    /**
     * The animations collection must be non-null, as it is after this row is read with its eager
     * collection; this row itself is left to the caller.
     */
    public void fullDelete(BulkBatch batch) {
        for (DTInteractionAnimation animation : getAnimations()) {
            batch.delete(animation);
        }
    }

    /**
     * Any choice other than CHOICE_LOOP, including unknown codes, counts as not looping.
     */
    public boolean isLoop() {
        return choice == CHOICE_LOOP;
    }

    public int getId() {
        return id;
    }

    public int getReverse() {
        return reverse;
    }

    public void setReverse(int reverse) {
        this.reverse = reverse;
    }

    public int getScrub() {
        return scrub;
    }

    public void setScrub(int scrub) {
        this.scrub = scrub;
    }

    public int getChoice() {
        return choice;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Only exact codes match: anti-clockwise and any unlisted value return false here, as they do
     * in isDirectionLeft.
     */
    public boolean isDirectionClockwise() {
        return direction == DIRECTION_CLOCKWISE;
    }

    public boolean isDirectionLeft() {
        return direction == DIRECTION_LEFT;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Collection<DTInteractionAnimation> getAnimations() {
        return animations;
    }

    public void setAnimations(Collection<DTInteractionAnimation> animations) {
        this.animations = animations;
    }

    public DTInteraction getInteraction() {
        return interaction;
    }

    public void setInteraction(DTInteraction interaction) {
        this.interaction = interaction;
    }
}
