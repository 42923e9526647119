/*
 * Subclasses supply onSuccess and onFailure; handleResponse runs on the request's thread and reads
 * the body there before posting one of them to the Handler captured at construction. Status codes
 * of 300 or more go to onFailure with an HttpResponseException. A JSONException thrown from
 * onSuccess becomes onFailure with the same status and body. The other hooks are empty except
 * onFinish, which sets the flag that isFinished reports.
 */
package welteVan.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Reads the whole body and hands it to onSuccess or onFailure on the thread that created the handler.
 */
public abstract class BinaryResponseHandler implements ResponseHandler {
    private final Handler handler;
    /**
     * Volatile because onFinish writes it on the request's thread while isFinished may be read
     * from another thread.
     */
    private volatile boolean finished = false;

    public BinaryResponseHandler() {
        Looper looper = Looper.myLooper();
        // A thread without a looper falls back to the main looper, so a handler built on a pool
        // thread still gets main-thread callbacks.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] binaryData) throws JSONException;

    public abstract void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error);

    @Override
    public void handleResponse(HttpResponse response) throws IOException {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        // A response without an entity passes a null body; otherwise the whole body is read into
        // memory before any callback.
        final byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
        // For example 404 and 500 fail, and so does any 3xx answer that arrives here, since the
        // cut is at 300.
        if (status.getStatusCode() >= 300) {
            sendFailure(status.getStatusCode(), headers, body,
                    new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(status.getStatusCode(), headers, body);
                } catch (JSONException e) {
                    onFailure(status.getStatusCode(), headers, body, e);
                }
            }
        });
    }

    @Override
    public void sendFailure(final int statusCode, final Header[] headers, final byte[] errorResponse, final Throwable e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, errorResponse, e);
            }
        });
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
        finished = true;
    }

    @Override
    public void onRedirect(URI uri) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onHeaders(Header[] headers) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isFinished() {
        return finished;
    }
}
