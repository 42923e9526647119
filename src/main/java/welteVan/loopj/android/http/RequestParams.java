/*
 * Creates every parameter map empty as a ConcurrentHashMap, which rejects null keys and values,
 * and uses UTF-8 as the charset.
 */
package welteVan.loopj.android.http;

import java.util.concurrent.ConcurrentHashMap;

public class RequestParams extends BaseRequestParams {

    public RequestParams() {
        streamParams = new ConcurrentHashMap<String, StreamWrapper>();
        fileParams = new ConcurrentHashMap<String, FileWrapper>();
        stringParams = new ConcurrentHashMap<String, String>();
        objectParams = new ConcurrentHashMap<String, Object>();
        charset = "UTF-8";
    }

    public static class StreamWrapper {
    }

    public static class FileWrapper {
    }
}
