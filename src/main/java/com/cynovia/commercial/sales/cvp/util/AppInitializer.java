package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;

/**
 * Brings the local database into use: loads the SQLCipher libraries and opens (or migrates) the
 * database, then makes sure every sync resource has its row. Runs at process start and again
 * after the tables were cleared for another user.
 */
public final class AppInitializer {

    public static void initialize(Context context) {
        DatabaseManager.recreateDatabase(context);
        ResourceRepo.createMissing();
    }
}
