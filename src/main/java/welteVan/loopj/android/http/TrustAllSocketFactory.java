/*
 * Supplies TLS sockets to the Apache client from a TLS SSLContext set up with the platform default
 * key and trust managers. Layered sockets are checked against the factory's hostname verifier.
 * createDefaultFactory builds one over an empty keystore with the browser-compatible verifier, and
 * falls back to the library's stock factory if construction fails.
 */
package welteVan.loopj.android.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {
    /**
     * Created in a field initializer, so a NoSuchAlgorithmException from getInstance surfaces
     * through the constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Null arguments select the default KeyManagers, TrustManagers and SecureRandom.
        sslContext.init(null, null, null);
    }

    /**
     * Returns an empty keystore of the platform default type, or null if creating or loading it
     * fails.
     */
    public static KeyStore getDefaultKeyStore() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty store; a keystore that was never loaded can't
            // be used.
            ks.load(null, null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return ks;
    }

    public static SSLSocketFactory createDefaultFactory() {
        SSLSocketFactory ssl_factory = null;
        try {
            ssl_factory = new TrustAllSocketFactory(getDefaultKeyStore());
            ssl_factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any failure while building or configuring the custom factory falls back to the
            // library default.
            ssl_factory = SSLSocketFactory.getSocketFactory();
        }

        return ssl_factory;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the context's factory.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // Fails the call with an IOException when the host doesn't match the server certificate,
        // so the socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
