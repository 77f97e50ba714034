// Stand-in for cz.msebera httpclient 4.3 (conn.ssl.SSLSocketFactory): TLS sockets trusting the given key store, over javax.net.ssl.
package cz.msebera.android.httpclient.conn.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {
    private final KeyStore trustStore;
    private javax.net.ssl.SSLSocketFactory factory;

    public SSLSocketFactory(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    private synchronized javax.net.ssl.SSLSocketFactory factory() throws IOException {
        if (factory == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, tmf.getTrustManagers(), null);
                factory = ctx.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return factory;
    }

    /** Layers TLS over a connected socket. */
    public Socket a(Socket socket, String host, int port) throws IOException {
        // Unlike the library factory, no hostname check follows the handshake, and trust-store
        // setup errors surface here as IOException, not from the constructor.
        return factory().createSocket(socket, host, port, true);
    }

    /** A new unconnected TLS socket. */
    public Socket a() throws IOException {
        return factory().createSocket();
    }
}
