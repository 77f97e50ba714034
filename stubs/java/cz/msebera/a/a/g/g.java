// Stand-in for cz.msebera httpclient's StringEntity (obfuscated name): a string body in the given charset.
package cz.msebera.a.a.g;

import cz.msebera.a.a.e_2;
import cz.msebera.a.a.k.b_2;
import cz.msebera.a.a.k_2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class g implements k_2 {
    private final byte[] content;
    private final e_2 contentType;

    public g(String body, String charset) {
        if (body == null) throw new IllegalArgumentException("Source string may not be null");
        String cs = charset != null ? charset : "ISO-8859-1";
        this.content = body.getBytes(Charset.forName(cs));
        this.contentType = new b_2("Content-Type", "text/plain; charset=" + cs);
    }

    public long b() { return content.length; }
    public void c() { }
    public e_2 d() { return contentType; }
    public e_2 h() { return null; }
    public void a(OutputStream out) throws IOException { out.write(content); out.flush(); }
    public InputStream a() { return new ByteArrayInputStream(content); }
    public boolean e() { return false; }
    public boolean f() { return true; }
    public boolean g() { return false; }
}
