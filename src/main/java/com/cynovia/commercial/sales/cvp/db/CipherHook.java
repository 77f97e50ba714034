/*
 * Runs SQLCipher's cipher_migrate on a database the first time it is keyed, and records in private
 * preferences, per file path, that this was done so later opens skip it.
 */
package com.cynovia.commercial.sales.cvp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public final class CipherHook implements SQLiteDatabaseHook {

    private final Context context;

    public CipherHook(Context context) {
        this.context = context;
    }

    @Override
    public void preKey(SQLiteDatabase database) {
    }

    @Override
    public void postKey(SQLiteDatabase database) {
        Log.d("asd", "CQLCipherHook postKey");

        SharedPreferences prefs = context.getSharedPreferences("com.cynovia.commercial.sales.cvp.db.SQLCipherHook", Context.MODE_PRIVATE);
        // The flag is stored under the database's full path, so each database file gets its own
        // check; apply writes it in the background.
        boolean alreadyCalled = prefs.getBoolean(database.getPath(), false);

        // Migrate the database file to the current cipher format once per path
        if (!alreadyCalled) {
            database.rawExecSQL("PRAGMA cipher_migrate;");
            prefs.edit().putBoolean(database.getPath(), true).apply();
        }
    }
}
