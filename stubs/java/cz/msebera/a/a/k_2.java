// Stand-in for cz.msebera httpclient's HttpEntity (obfuscated names).
package cz.msebera.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface k_2 {
    /** Content length, or a negative number when unknown. */
    long b();
    /** Releases the content. */
    void c() throws IOException;
    /** Content-Type header, may be null. */
    e_2 d();
    /** Content-Encoding header, may be null. */
    e_2 h();
    /** Writes the content to the stream. */
    void a(OutputStream out) throws IOException;
    /** The content as a stream. */
    InputStream a() throws IOException;
    boolean e();
    boolean f();
    boolean g();

    default e_2 getContentType() { return d(); }
}
