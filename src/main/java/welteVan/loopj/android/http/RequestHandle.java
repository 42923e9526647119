/*
 * Lets callers check a running request without keeping it from being garbage collected.
 */
package welteVan.loopj.android.http;

import java.lang.ref.WeakReference;

public class RequestHandle {
    private final WeakReference<AsyncHttpRequest> weakHandle;

    public RequestHandle(AsyncHttpRequest request) {
        this.weakHandle = new WeakReference<>(request);
    }

    /**
     * Once the request is cancelled, finished or collected, drops the weak reference and returns
     * true; both checks then report true.
     */
    public boolean clearIfDone() {
        boolean done = false;
        if(isCancelled() || isFinished())
            done = true;
        if(done)
            weakHandle.clear();
        return done;
    }

    public boolean isCancelled() {
        AsyncHttpRequest request = weakHandle.get();
        // A collected request counts as cancelled here and as finished in isFinished.
        return request == null || request.isCancelled();
    }

    public boolean isFinished() {
        AsyncHttpRequest request = weakHandle.get();
        if(request == null || request.isDone())
            return true;
        return false;
    }
}
