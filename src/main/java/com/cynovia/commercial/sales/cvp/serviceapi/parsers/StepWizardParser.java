/*
 * Maps a JSON object onto a new StepWizard, with "id", "sort_id", "category_id" and "branch_id"
 * required and three fields defaulted.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers;

import com.cynovia.commercial.sales.cvp.db.models.StepWizard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class StepWizardParser {

    public static StepWizard parseStepWizard(JSONObject jsonStepWizard) throws JSONException {
        StepWizard stepWizard = new StepWizard();

        stepWizard.setId(jsonStepWizard.getInt("id"));
        stepWizard.setSortId(jsonStepWizard.getInt("sort_id"));
        stepWizard.setCategoryId(jsonStepWizard.getInt("category_id"));
        // The parent category comes from "filter_category_id" and is -1 when absent.
        stepWizard.setParentCategoryId(jsonStepWizard.optInt("filter_category_id", -1));
        // Absent flags default to 1 and so read as true; any nonzero number also gives true, and
        // only 0 gives false.
        stepWizard.setMultiselect(jsonStepWizard.optInt("multiselect", 1) != 0);
        stepWizard.setRequired(jsonStepWizard.optInt("required", 1) != 0);
        stepWizard.setBranchId(jsonStepWizard.getInt("branch_id"));

        return stepWizard;
    }

}
