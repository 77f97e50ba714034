// Stand-in for loopj android-async-http 1.4.9 AsyncHttpClient (some members under obfuscated names), over
// java.net.HttpURLConnection. Requests run on an executor; the handler posts its callbacks to its own Looper.
package com.loopj.android.http;

import cz.msebera.a.a.e_2;
import cz.msebera.a.a.k.b_2;
import cz.msebera.a.a.k_2;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHttpClient {
    public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;

    private static volatile Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncHttpClient");
        t.setDaemon(true);
        return t;
    });

    private volatile SSLSocketFactory sslSocketFactory;

    public AsyncHttpClient() {
    }

    /** Obfuscated setup call whose role is unknown; this client needs no extra setup. */
    public void a() {
    }

    /** Socket factory used for https URLs. */
    public void a(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public void get(String url, e_2[] headers, h responseHandler) {
        sendRequest("GET", url, headers, null, null, responseHandler);
    }

    public void post(String url, e_2[] headers, k_2 entity, String contentType, h responseHandler) {
        sendRequest("POST", url, headers, entity, contentType, responseHandler);
    }

    public void put(String url, e_2[] headers, k_2 entity, String contentType, h responseHandler) {
        sendRequest("PUT", url, headers, entity, contentType, responseHandler);
    }

    public void delete(String url, e_2[] headers, h responseHandler) {
        sendRequest("DELETE", url, headers, null, null, responseHandler);
    }

    /**
     * This returns nothing, so unlike loopj, which returns a RequestHandle, a queued or running
     * request cannot be cancelled.
     */
    protected void sendRequest(String method, String url, e_2[] headers, k_2 entity, String contentType, h responseHandler) {
        executor.execute(() -> execute(method, url, headers, entity, contentType, responseHandler));
    }

    /** Start, the request, exactly one response or failure, finish. */
    protected final void execute(String method, String url, e_2[] headers, k_2 entity, String contentType, h rh) {
        rh.sendStartMessage();
        int status;
        String reason;
        e_2[] responseHeaders;
        byte[] body;
        HttpURLConnection c = null;
        // Each request is tried once, whereas loopj's default RetryHandler can retry some I/O
        // failures, up to five times, before reporting failure.
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            SSLSocketFactory f = sslSocketFactory;
            if (f != null && c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(new TlsAdapter(f));
            c.setRequestMethod(method);
            c.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
            c.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            c.setUseCaches(false);
            if (headers != null) {
                for (e_2 header : headers) {
                    if (header.getValue() != null) c.addRequestProperty(header.getName(), header.getValue());
                }
            }
            if (entity != null) {
                String type = contentType != null ? contentType : entity.d() != null ? entity.d().d() : null;
                if (type != null) c.setRequestProperty("Content-Type", type);
                if (entity.h() != null) c.setRequestProperty("Content-Encoding", entity.h().d());
                c.setDoOutput(true);
                long length = entity.b();
                if (length >= 0) c.setFixedLengthStreamingMode(length);
                else c.setChunkedStreamingMode(0);
                try (OutputStream out = c.getOutputStream()) {
                    entity.a(out);
                }
            }
            status = c.getResponseCode();
            reason = c.getResponseMessage();
            List<e_2> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : c.getHeaderFields().entrySet()) {
                if (field.getKey() == null) continue;
                for (String value : field.getValue()) list.add(new b_2(field.getKey(), value));
            }
            responseHeaders = list.toArray(new e_2[0]);
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) {
                body = null;
            } else {
                try (InputStream s = in) {
                    body = s.readAllBytes();
                }
            }
        } catch (IOException e) {
            rh.sendFailureMessage(0, null, null, e);
            rh.sendFinishMessage();
            return;
        } catch (RuntimeException e) {
            rh.sendFailureMessage(0, null, null, new IOException("Unhandled exception: " + e.getMessage(), e));
            rh.sendFinishMessage();
            return;
        } finally {
            if (c != null) c.disconnect();
        }
        rh.sendResponseMessage(status, reason, responseHeaders, body);
        rh.sendFinishMessage();
    }

    /** Lets HttpsURLConnection create its sockets through the httpclient-style factory. */
    private static final class TlsAdapter extends javax.net.ssl.SSLSocketFactory {
        private final SSLSocketFactory factory;

        TlsAdapter(SSLSocketFactory factory) {
            this.factory = factory;
        }

        private static javax.net.ssl.SSLSocketFactory platform() {
            return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
        }

        @Override public String[] getDefaultCipherSuites() { return platform().getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return platform().getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return factory.a(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return factory.a(s, host, port); }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket s = factory.a();
            s.connect(new InetSocketAddress(host, port), DEFAULT_SOCKET_TIMEOUT);
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket s = factory.a();
            s.bind(new InetSocketAddress(localHost, localPort));
            s.connect(new InetSocketAddress(host, port), DEFAULT_SOCKET_TIMEOUT);
            return s;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket s = factory.a();
            s.connect(new InetSocketAddress(host, port), DEFAULT_SOCKET_TIMEOUT);
            return s;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket s = factory.a();
            s.bind(new InetSocketAddress(localAddress, localPort));
            s.connect(new InetSocketAddress(address, port), DEFAULT_SOCKET_TIMEOUT);
            return s;
        }
    }
}
