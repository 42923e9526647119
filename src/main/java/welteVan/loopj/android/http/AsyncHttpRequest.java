/*
 * Runs one request on a pool thread and routes its outcome to the handler. The order is onStart,
 * then either the response or an IOException reported as a failure with status 0, then onFinish.
 */
package welteVan.loopj.android.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;

public class AsyncHttpRequest implements Runnable {
    private final AbstractHttpClient client;
    private final HttpUriRequest request;
    private final ResponseHandler responseHandler;

    public AsyncHttpRequest(AbstractHttpClient client, HttpUriRequest request, ResponseHandler responseHandler) {
        this.client = client;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        responseHandler.onStart();
        try {
            HttpResponse response = client.execute(request);
            // An aborted request gets no result or failure callback, but onFinish still runs
            // afterwards.
            if (!isCancelled()) {
                responseHandler.handleResponse(response);
            }
        } catch (IOException e) {
            if (!isCancelled()) {
                responseHandler.sendFailure(0, null, null, e);
            }
        }
        responseHandler.onFinish();
    }

    public boolean isCancelled() {
        // Cancellation is read from the request's own abort flag, so aborting that HttpUriRequest
        // is what cancels.
        return request.isAborted();
    }

    public boolean isDone() {
        return isCancelled() || responseHandler.isFinished();
    }
}
