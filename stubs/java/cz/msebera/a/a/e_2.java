// Stand-in for cz.msebera httpclient's Header under its obfuscated name; it is the same type as Header.
package cz.msebera.a.a;

public interface e_2 extends cz.msebera.android.httpclient.Header {
    /** The header value. */
    String d();
}
