/*
 * Runs HTTP GETs on a shared cached thread pool through one DefaultHttpClient per client object.
 * That client uses a thread-safe connection manager, so requests running at the same time can
 * share it. Results reach the caller only through the ResponseHandler. The returned RequestHandle
 * wraps the same request object the pool runs.
 */
package welteVan.loopj.android.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncHttpClient {
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final int DEFAULT_RETRY_SLEEP_TIME_MILLIS = 1500;
    private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
    /**
     * Static, so every client shares one pool; a cached pool creates threads on demand and reuses
     * idle ones.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final DefaultHttpClient httpClient;

    public AsyncHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        // The same 10 s limit applies both to connecting and to waiting for data on an open
        // socket.
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", TrustAllSocketFactory.createDefaultFactory(), 443));

        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
        // Retries always sleep the fixed 1500 ms; calling setMaxRetries later replaces the handler
        // for later requests of this client.
        setMaxRetries(DEFAULT_MAX_RETRIES);
    }

    public void setMaxRetries(int retries) {
        httpClient.setHttpRequestRetryHandler(new RetryHandler(retries, DEFAULT_RETRY_SLEEP_TIME_MILLIS));
    }

    public RequestHandle get(String url, ResponseHandler responseHandler) {
        AsyncHttpRequest request = new AsyncHttpRequest(httpClient, new HttpGet(url), responseHandler);
        // Returns at once; every handler callback is started from the pool thread that runs the
        // request.
        threadPool.submit(request);
        return new RequestHandle(request);
    }
}
