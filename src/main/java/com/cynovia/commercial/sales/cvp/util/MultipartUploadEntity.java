/*
 * Produces a multipart/form-data request body with a single file part. The constructor picks a
 * random boundary and builds the header and footer bytes in memory. The write method then streams
 * the header, the file contents and the footer. The length method adds up those three sizes, and
 * the header method returns a Content-Type that carries the same boundary.
 */
package com.cynovia.commercial.sales.cvp.util;

import cz.msebera.a.a.e_2;
import cz.msebera.a.a.k_2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Multipart form-data entity that uploads a single file
 *
 */
public final class MultipartUploadEntity implements k_2 {

    /**
     * 64 characters, all ASCII, so each boundary character is one byte.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private String boundary = null;
    private File file;
    boolean closed = false;
    boolean headerWritten = false;

    private ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream footerBuffer = new ByteArrayOutputStream();

    //Building up the multi part request
    public MultipartUploadEntity(String key, String name, File f,
            String contentType) {
        StringBuffer buf = new StringBuffer();
        SecureRandom rand = new SecureRandom();

        // 30 characters drawn with SecureRandom, which makes it unlikely that the boundary text
        // appears inside the file data.
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }

        boundary = buf.toString();
        file = f;

        // write the header
        if (!headerWritten) {
            try {
                // The opening delimiter line is two dashes, the boundary, then CRLF.
                headerBuffer.write(("--" + boundary + "\r\n").getBytes());
            }
            catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        headerWritten = true;

        try {
            // key and name are inserted as given, with no escaping, and getBytes() uses the
            // platform default charset.
            headerBuffer.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + name + "\"" + "\r\n").getBytes());
            headerBuffer.write(("Content-Type: " + contentType + "\r\n").getBytes());
            // The empty line that ends this header closes the part headers, and the file bytes
            // follow directly.
            headerBuffer.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes());
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        try {
            // In the closing delimiter, the CRLF ends the file data and the trailing two dashes
            // mark the last part; with a 30-character boundary this is 38 bytes.
            footerBuffer.write(("\r\n--" + boundary + "--\r\n").getBytes());
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public long b() {
        // Must equal the number of bytes written by a(OutputStream). For example, a 120-byte
        // header, a 10,000-byte file and the 38-byte footer give 10,158. file.length() is read at
        // this point, so the file must not change before it is written.
        return headerBuffer.size() + file.length() + footerBuffer.size();
    }

    @Override
    public void c() throws IOException, UnsupportedOperationException {

    }

    @Override
    public e_2 d() {
        // Uses the same boundary string as the header and footer, which the receiver needs to
        // split the body.
        return new cz.msebera.a.a.k.b_2("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public e_2 h() {
        return null;
    }

    /**
     * Reads the file in 4096-byte chunks. Errors while reading or writing the file are rethrown as
     * RuntimeException, whereas failures while writing the header or footer propagate as
     * IOException.
     */
    @Override
    public void a(OutputStream outstream) throws IOException {
        // write the header
        outstream.write(headerBuffer.toByteArray());

        // write the file
        try {
            BufferedInputStream fis = new BufferedInputStream(
                    new FileInputStream(file));
            try {
                byte[] tmpBuffer = new byte[4096];
                int numread = 0;
                while ((numread = fis.read(tmpBuffer)) != -1) {
                    outstream.write(tmpBuffer, 0, numread);
                }
                outstream.flush();
            }
            finally {
                fis.close();
            }
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // write the footer
        outstream.write(footerBuffer.toByteArray());
    }

    @Override
    public boolean e() {
        return false;
    }


    @Override
    public InputStream a() throws IOException, UnsupportedOperationException {
        // The body can only be produced by writing it to a stream, not read as an InputStream.
        throw new UnsupportedOperationException("getContent not supported");
    }


    @Override
    public boolean f() {
        return false;
    }

    @Override
    public boolean g() {
        return false;
    }
}
