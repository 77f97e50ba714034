// Stand-in for the SQLCipher-patched ORMLite OrmLiteSqliteOpenHelper (password argument, net.sqlcipher callbacks),
// built on ormlite-android 5.0 over plain Android SQLite; it shadows the jar's class of the same name. The password is not used.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {
    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
            net.sqlcipher.database.SQLiteDatabase.CursorFactory factory, int databaseVersion, String password) {
        // The password and cursor factory are dropped, so the file is plain SQLite, not encrypted
        // as with SQLCipher.
        super(context, databaseName, null, databaseVersion);
    }

    public abstract void onCreate(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion);

    /**
     * There is no close() override here, so closing the helper leaves this source open, whereas
     * ormlite-android's close() also closes it.
     */
    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
        DatabaseConnection conn = saveSpecial(db);
        try {
            onCreate(new net.sqlcipher.database.SQLiteDatabase(db), connectionSource);
        } finally {
            if (conn != null) connectionSource.clearSpecialConnection(conn);
        }
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection conn = saveSpecial(db);
        try {
            onUpgrade(new net.sqlcipher.database.SQLiteDatabase(db), connectionSource, oldVersion, newVersion);
        } finally {
            if (conn != null) connectionSource.clearSpecialConnection(conn);
        }
    }

    // As ormlite-android does: while the platform holds the database open inside onCreate/onUpgrade,
    // DAOs must use this connection instead of calling getWritableDatabase() recursively.
    private DatabaseConnection saveSpecial(android.database.sqlite.SQLiteDatabase db) {
        if (connectionSource.getSpecialConnection(null) != null) return null;
        DatabaseConnection conn = new AndroidDatabaseConnection(db, true);
        try {
            connectionSource.saveSpecialConnection(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save special connection", e);
        }
        return conn;
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }
}
