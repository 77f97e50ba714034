/*
 * SSL socket factory whose sockets accept only servers whose chain leads to the certificate
 * bundled as the asset "ssl_certificate.crt". The constructor loads that X.509 certificate into
 * the given key store under the alias "ca", builds trust managers from that store and initializes
 * a TLS context with them. Both socket-creating overrides then take their sockets from that
 * context. Construction throws if the asset is missing or unreadable; ApiClient catches that and
 * leaves its clients without this factory.
 */
package com.cynovia.commercial.sales.cvp.serviceapi;

import android.content.Context;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that trusts the certificate bundled in the app assets.
 */
public final class PinnedSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;
    private KeyStore keyStore;

    public PinnedSocketFactory(Context context, KeyStore trustStore) throws Exception {
        super(trustStore);
        this.keyStore = trustStore;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getAssets().open("ssl_certificate.crt");
        Certificate ca;

        ca = cf.generateCertificate(caInput);
        caInput.close();
        this.keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(this.keyStore);

        this.sslContext = SSLContext.getInstance("TLS");
        this.sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public final Socket a(Socket socket, String host, int port)
            throws IOException {
        // Layers TLS over an already connected socket; true means closing the TLS socket also
        // closes the underlying one.
        return this.sslContext.getSocketFactory().createSocket(socket, host, port, true);
    }

    @Override
    public final Socket a() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

}
