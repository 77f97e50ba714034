// Stand-in for SQLCipher for Android 3.x (net.sqlcipher.database.SQLiteException).
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException() { }
    public SQLiteException(String message) { super(message); }
    public SQLiteException(String message, Throwable cause) { super(message, cause); }
}
