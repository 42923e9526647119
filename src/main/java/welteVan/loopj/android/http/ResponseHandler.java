/*
 * Defines the contract between a request runner and its result handling. It covers lifecycle
 * events (start, finish, redirect, progress, headers and cancel), parsing of the raw HttpResponse,
 * and failure delivery.
 */
package welteVan.loopj.android.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface ResponseHandler {
    abstract void onStart();
    abstract void onFinish();

    abstract void onRedirect(URI uri);
    abstract void onProgress(int progress);

    abstract void onHeaders(Header[] headers);
    abstract void onCancel();
    /**
     * May throw IOException while reading the response entity.
     */
    abstract void handleResponse(HttpResponse response) throws IOException;

    abstract void sendFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e);

    abstract boolean isFinished();
}
