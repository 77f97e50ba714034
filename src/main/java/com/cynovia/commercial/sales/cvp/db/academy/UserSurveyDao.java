/*
 * Removes the UserSurvey rows linked to one MySurvey and reports how many were deleted.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;

import java.sql.SQLException;

public final class UserSurveyDao {
    private static Dao<UserSurvey, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(UserSurvey.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Deletes every row whose mysurvey_id equals the survey's id and returns the number removed. A
     * SQLException is printed and yields 0, the same value as when nothing matched, while a
     * failure inside getDao still propagates as a RuntimeException. A null survey throws when
     * getId is called.
     */
    public static int deleteBySurvey(MySurvey survey) {
        int result = 0;
        try {
            DeleteBuilder<UserSurvey, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("mysurvey_id", survey.getId());
            result = deleteBuilder.delete();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
