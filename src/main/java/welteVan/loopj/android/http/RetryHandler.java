/*
 * Decides, for the Apache HTTP client, whether a failed request is tried again, based on the
 * attempt count and the exception type. It pauses between attempts. Listed network failures are
 * retried up to the limit, while interruptions and SSL failures are not.
 */
package welteVan.loopj.android.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {
    private final int maxRetries;
    private final int retryDelay;
    /**
     * Checked after the count limit: the whitelist first, then the blacklist. An exception in
     * neither list keeps retry true.
     */
    private static final HashSet<Class<?>> whitelistExceptions = new HashSet<>();
    private static final HashSet<Class<?>> blacklistExceptions = new HashSet<>();

    static {
        whitelistExceptions.add(NoHttpResponseException.class);
        whitelistExceptions.add(UnknownHostException.class);
        whitelistExceptions.add(SocketException.class);

        blacklistExceptions.add(InterruptedIOException.class);
        blacklistExceptions.add(SSLException.class);
    }

    public RetryHandler(int retries, int delay) {
        maxRetries = retries;
        retryDelay = delay;
    }

    /**
     * isInstance also matches subclasses, so for example a ConnectException counts as a
     * SocketException and is retried.
     */
    protected boolean isExceptionIn(HashSet<Class<?>> errorList, Throwable e) {
        for(Class<?> c : errorList) {
            if(c.isInstance(e))
                return true;
        }
        return false;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        boolean sent = (b != null && b);
        boolean retry = true;
        // The client passes 1 for the first failure. With maxRetries 2, failures at counts 1 and 2
        // retry and count 3 stops, giving at most three attempts.
        if(executionCount > maxRetries)
            // Do not retry if over max retry count,
            retry = false;
        else if(isExceptionIn(whitelistExceptions, exception))
            // retry on whitelisted exceptions
            retry = true;
        else if(isExceptionIn(blacklistExceptions, exception))
            // otherwise do not retry
            retry = false;

        boolean cancelRequest = false;
        if (retry) {
            // A retry also needs the current request to still be in the context; without it, false
            // is returned.
            HttpUriRequest currentRequest = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            cancelRequest = (currentRequest == null);
            if (!cancelRequest) {
                // SystemClock.sleep blocks the executing thread for retryDelay milliseconds and
                // ignores interrupts.
                SystemClock.sleep(retryDelay);
            }
        } else {
            exception.printStackTrace();
            cancelRequest = true;
        }
        return !cancelRequest;
    }
}
