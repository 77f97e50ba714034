// Stand-in for SQLCipher for Android 3.x (net.sqlcipher.SQLException). Unchecked, as in the library.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() { }
    public SQLException(String message) { super(message); }
    public SQLException(String message, Throwable cause) { super(message, cause); }
}
