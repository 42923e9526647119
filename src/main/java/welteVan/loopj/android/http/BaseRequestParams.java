/*
 * Holds request parameters in four concurrent maps (plain strings, streams, files and arbitrary
 * objects) plus a charset, and turns them into name/value pairs. getParamList emits the string
 * entries first, then recursively flattens the object map into bracketed names. getParamString
 * URL-encodes that list with the charset. toString builds an unencoded text form that also lists
 * stream and file keys with placeholder values. stringParams must be non-null before getParamList
 * or toString runs, and toString also iterates streamParams and fileParams.
 */
package welteVan.loopj.android.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class BaseRequestParams {
    protected ConcurrentHashMap<String, RequestParams.StreamWrapper> streamParams;
    protected ConcurrentHashMap<String, RequestParams.FileWrapper> fileParams;
    protected ConcurrentHashMap<String, String> stringParams;
    protected ConcurrentHashMap<String, Object> objectParams;
    protected String charset;

    /**
     * Recursively turns a value into pairs. Maps give key[nested] names, or the bare nested key
     * when key is null at top level; lists and arrays give key[i]; sets repeat the same key; any
     * other non-null value becomes one pair via toString. Example: key "user" with map
     * {"name":"a","tags":["x","y"]} yields user[name]=a, user[tags][0]=x and user[tags][1]=y. Null
     * values yield nothing.
     */
    private List<BasicNameValuePair> flattenParams(String key, Object obj) {
        List<BasicNameValuePair> params = new LinkedList<>();
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            List<?> list = new ArrayList<>(map.keySet());
            // Ensure consistent ordering in query string
            if (list.size() > 0 && list.get(0) instanceof Comparable<?>) {
                // Only the first key is tested for Comparable, so the sort relies on all keys
                // comparing with one another.
                Collections.sort((List<? extends Comparable>) list);
            }
            for (Object nestedKey : list) {
                // Keys that are not Strings are skipped, along with their values.
                if (nestedKey instanceof String) {
                    Object nestedValue = map.get(nestedKey);
                    if (nestedValue != null) {
                        params.addAll(flattenParams(key == null ? (String) nestedKey : String.format("%s[%s]", key, nestedKey), nestedValue));
                    }
                }
            }
        } else if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            for (int i = 0; i < list.size(); i++) {
                // Locale.US keeps the index digits ASCII whatever the device locale is.
                params.addAll(flattenParams(String.format(Locale.US, "%s[%d]", key, i), list.get(i)));
            }
        } else if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            for (int i = 0; i < array.length; i++) {
                params.addAll(flattenParams(String.format(Locale.US, "%s[%d]", key, i), array[i]));
            }
        } else if (obj instanceof Set) {
            Set<?> set = (Set<?>) obj;
            for (Object nestedValue : set) {
                // Set elements all share the parent key with no index, giving repeated names such
                // as tag=a&tag=b.
                params.addAll(flattenParams(key, nestedValue));
            }
        } else if (obj != null) {
            params.add(new BasicNameValuePair(key, obj.toString()));
        }
        return params;
    }

    protected List<BasicNameValuePair> getParamList() {
        List<BasicNameValuePair> params = new LinkedList<>();

        for (ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // A null key makes objectParams' own keys the top-level names instead of wrapping them in
        // brackets.
        params.addAll(flattenParams(null, objectParams));

        return params;
    }

    protected String getParamString() {
        // URLEncodedUtils joins the pairs with & and percent-encodes names and values in charset.
        return URLEncodedUtils.format(getParamList(), charset);
    }

    @Override
    public String toString() {
        // Values are not URL-encoded here. The order is strings, then streams, then files, then
        // flattened objects.
        StringBuilder result = new StringBuilder();

        for (ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()) {
            // A separator is added only once something has been written, so the result never
            // starts with &.
            if (result.length() > 0) result.append("&");

            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }

        for (ConcurrentHashMap.Entry<String, RequestParams.StreamWrapper> entry : streamParams.entrySet()) {
            if (result.length() > 0) result.append("&");

            result.append(entry.getKey());
            result.append("=");
            result.append("STREAM");
        }

        for (ConcurrentHashMap.Entry<String, RequestParams.FileWrapper> entry : fileParams.entrySet()) {
            if (result.length() > 0) result.append("&");

            result.append(entry.getKey());
            result.append("=");
            result.append("FILE");
        }

        List<BasicNameValuePair> params = flattenParams(null, objectParams);
        for (BasicNameValuePair kv : params) {
            if (result.length() > 0) result.append("&");

            result.append(kv.getName());
            result.append("=");
            result.append(kv.getValue());
        }

        return result.toString();
    }
}
