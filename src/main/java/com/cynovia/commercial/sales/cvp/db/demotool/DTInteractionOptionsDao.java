/*
 * Finds the options row that belongs to one DTInteraction; DemoToolDao calls it to attach options
 * to each interaction it loads.
 */
package com.cynovia.commercial.sales.cvp.db.demotool;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionOptions;

import java.sql.SQLException;
import java.util.List;

public final class DTInteractionOptionsDao {
    public static Dao<DTInteractionOptions, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(DTInteractionOptions.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Queries by interaction_id equal to the interaction's id and returns the first row, or null
     * when none match. With several matches the query has no ORDER BY, so which row comes first
     * depends on the database.
     */
    public static DTInteractionOptions getByInteraction(DTInteraction interaction) {
        try {
            List<DTInteractionOptions> result = getDao().queryBuilder().where()
                    .eq("interaction_id", interaction.getId()).query();
            return result != null && result.size() > 0 ? result.get(0) : null;
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }
}
