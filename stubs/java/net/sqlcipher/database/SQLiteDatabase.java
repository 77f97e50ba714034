// Stand-in for SQLCipher for Android 3.x (net.sqlcipher.database.SQLiteDatabase).
// NO ENCRYPTION: this wraps android.database.sqlite.SQLiteDatabase; the password is ignored and the file is plain SQLite.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    public interface CursorFactory { }

    private final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; plain Android SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase wrapped;
        try {
            wrapped = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
        if (hook != null) hook.preKey(wrapped);
        if (hook != null) hook.postKey(wrapped);
        return wrapped;
    }

    public void execSQL(String sql) throws net.sqlcipher.SQLException {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /** Cipher pragmas have no meaning without encryption and are skipped; other statements run as execSQL. */
    public void rawExecSQL(String sql) {
        if (sql.trim().toLowerCase(java.util.Locale.ROOT).startsWith("pragma cipher")) return;
        execSQL(sql);
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }

    private static net.sqlcipher.SQLException translate(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException) return new SQLiteConstraintException(e.getMessage(), e);
        if (e instanceof android.database.sqlite.SQLiteException) return new SQLiteException(e.getMessage(), e);
        return new net.sqlcipher.SQLException(e.getMessage(), e);
    }
}
