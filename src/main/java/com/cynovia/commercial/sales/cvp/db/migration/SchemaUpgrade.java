/*
 * Describes one schema step for a given version: tables to create, tables to empty, and raw SQL
 * statements, gathered through chained builder calls. apply carries them out in a fixed order of
 * create, clear, then SQL, each item on its own so one failing item does not stop the others. SQL
 * is run either straight on the SQLCipher database or through New Relic's SQLiteInstrumentation,
 * depending on the database object's runtime type.
 */
package com.cynovia.commercial.sales.cvp.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.cynovia.commercial.sales.cvp.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

public final class SchemaUpgrade {
    /**
     * ORMLite entity classes, created only if missing, in the order added.
     */
    private ArrayList<Class> tablesToCreate = new ArrayList<>();
    /**
     * Entity classes whose rows are all deleted; the tables themselves stay.
     */
    private ArrayList<Class> tablesToClear = new ArrayList<>();
    /**
     * Raw SQL run in the order added, after every create and clear.
     */
    private ArrayList<String> sqlStatements = new ArrayList<>();
    private int version;

    private SchemaUpgrade(int version) {
        this.version = version;
    }

    public static SchemaUpgrade forVersion(int version) {
        return new SchemaUpgrade(version);
    }

    public final SchemaUpgrade addTablesToCreate(Class... ormliteClasses) {
        this.tablesToCreate.addAll(Arrays.asList(ormliteClasses));
        return this;
    }

    public final SchemaUpgrade addTablesToClear(Class... ormliteClasses) {
        this.tablesToClear.addAll(Arrays.asList(ormliteClasses));
        return this;
    }

    public final SchemaUpgrade addRenameTable(String oldName, String newName) {
        // Names are pasted into the SQL verbatim, so identifiers that need quoting must come
        // quoted.
        this.sqlStatements.add("ALTER TABLE " + oldName + " RENAME TO " + newName);
        return this;
    }

    public final SchemaUpgrade addColumn(String tableName, String columnDef) {
        // Only a name may be given, or a name with its type, because columnDef goes in as written.
        this.sqlStatements.add("ALTER TABLE " + tableName + " ADD COLUMN " + columnDef);
        return this;
    }

    public final SchemaUpgrade addUpdate(String tableName, String column, String value, String whereClause) {
        // value and whereClause are inserted unquoted, so a string value or literal needs its own
        // quotes.
        this.sqlStatements.add("UPDATE " + tableName + " SET " + column + "=" + value + " WHERE " + whereClause + ";");
        return this;
    }

    public final int getVersion() {
        return this.version;
    }

    /** Creates tables, clears tables and runs the collected statements; failures are ignored. */
    public final void apply(SQLiteDatabase db, ConnectionSource connectionSource) {
        Iterator<Class> it = this.tablesToCreate.iterator();
        while (it.hasNext()) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, it.next());
            } catch (net.sqlcipher.SQLException | java.sql.SQLException e) {
                // A failing create is printed only in debug mode and the next class is tried.
                if (AppConfig.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        Iterator<Class> it2 = this.tablesToClear.iterator();
        while (it2.hasNext()) {
            try {
                TableUtils.clearTable(connectionSource, it2.next());
            } catch (net.sqlcipher.SQLException | java.sql.SQLException e2) {
                if (AppConfig.debugMode) {
                    e2.printStackTrace();
                }
            }
        }
        Iterator<String> it3 = this.sqlStatements.iterator();
        while (it3.hasNext()) {
            try {
                String stmt = it3.next();
                // The cast to Object lets the instanceof test Android's own SQLiteDatabase type
                // against the SQLCipher reference.
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    db.execSQL(stmt);
                } else {
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, stmt);
                }
            } catch (net.sqlcipher.SQLException e3) {
                if (AppConfig.debugMode) {
                    e3.printStackTrace();
                }
            }
        }
    }
}
