// Stand-in for SQLCipher for Android 3.x: hook called around keying a database.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);
    void postKey(SQLiteDatabase database);
}
