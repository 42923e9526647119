package welteVan.loopj.android.http;

import java.lang.ref.WeakReference;

public class RequestHandle {
    private final WeakReference<AsyncHttpRequest> weakHandle;

    public RequestHandle(AsyncHttpRequest request) {
        this.weakHandle = new WeakReference<>(request);
    }

    public boolean clearIfDone() {
        boolean cancelled = false;
        if(isCancelled() || isFinished())
            cancelled = true;
        if(cancelled)
            weakHandle.clear();
        return cancelled;
    }

    public boolean isCancelled() {
        AsyncHttpRequest request = weakHandle.get();
        return request == null || request.isCancelled();
    }

    public boolean isFinished() {
        AsyncHttpRequest request = weakHandle.get();
        if(request == null || request.isDone())
            return true;
        return false;
    }
}
