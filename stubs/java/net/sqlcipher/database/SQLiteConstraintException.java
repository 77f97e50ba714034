// Stand-in for SQLCipher for Android 3.x (net.sqlcipher.database.SQLiteConstraintException).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException() { }
    public SQLiteConstraintException(String message) { super(message); }
    public SQLiteConstraintException(String message, Throwable cause) { super(message, cause); }
}
