/*
 * Tests the HTTP layer. It sends GETs through AsyncHttpClient to the stub server and checks that
 * callbacks run on the main thread. It also checks the retry handler's decisions, the Range header
 * used to resume a partial file, and how request params flatten nested maps and lists.
 */
package welteVan.loopj.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welteVan.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final List<Object> answers = new ArrayList<>();

    /**
     * Adds each answer to answers: the body length on success, or the status and exception name on
     * failure. When garbled, onSuccess throws JSONException to check that it turns into onFailure
     * with the same status.
     */
    private class Recorder extends BinaryResponseHandler {
        final boolean garbled;

        Recorder(boolean garbled) {
            this.garbled = garbled;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) throws JSONException {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            if (garbled) {
                throw new JSONException("garbled");
            }
            answers.add(binaryData.length);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            answers.add(statusCode + " " + error.getClass().getSimpleName());
        }
    }

    @Test
    public void getAnswersOnTheMainThread() throws Exception {
        StubServer.start();
        AsyncHttpClient client = new AsyncHttpClient();
        // The apk path answers with 32 KiB, so the recorded length is 32768; the handle then
        // reports finished and not cancelled.
        RequestHandle handle = client.get("http://127.0.0.1:8940/apk/com.example.knight.apk", new Recorder(false));
        StubServer.idleUntil(() -> answers.size() == 1);
        assertEquals(32 * 1024, answers.get(0));
        assertTrue(handle.isFinished());
        assertFalse(handle.isCancelled());

        // A path the server does not know answers 404, which handleResponse reports as an
        // HttpResponseException failure.
        client.get("http://127.0.0.1:8940/missing", new Recorder(false));
        StubServer.idleUntil(() -> answers.size() == 2);
        assertEquals("404 " + HttpResponseException.class.getSimpleName(), answers.get(1));

        client.get("http://127.0.0.1:8940/apk/com.example.knight.apk", new Recorder(true));
        StubServer.idleUntil(() -> answers.size() == 3);
        assertEquals("200 JSONException", answers.get(2));
    }

    @Test
    public void retryHandlerRules() {
        // Two retries and no sleep: NoHttpResponseException and SocketException are retried at
        // execution counts 1 and 2 but not 3. An InterruptedIOException is refused even on the
        // first try, and so is a context with no request in it.
        RetryHandler retry = new RetryHandler(2, 0);
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("http://127.0.0.1/"));
        assertTrue(retry.retryRequest(new NoHttpResponseException("none"), 1, context));
        assertTrue(retry.retryRequest(new SocketException("reset"), 2, context));
        assertFalse(retry.retryRequest(new SocketException("reset"), 3, context));
        assertFalse(retry.retryRequest(new InterruptedIOException("timeout"), 1, context));
        assertFalse(retry.retryRequest(new NoHttpResponseException("none"), 1, new BasicHttpContext()));
    }

    @Test
    public void rangeHeaderAsksForTheRestOfAFile() throws Exception {
        File file = File.createTempFile("partial", ".apk");
        // Anonymous subclass only to reach addRangeHeader; its callbacks do nothing.
        RangeResumeHandler handler = new RangeResumeHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }
        };
        handler.file = file;
        HttpGet empty = new HttpGet("http://127.0.0.1/");
        // An empty file adds no Range header; after 1234 bytes are written, the header asks for
        // byte 1234 to the end.
        handler.addRangeHeader(empty);
        assertNull(empty.getFirstHeader("Range"));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1234]);
        }
        HttpGet partial = new HttpGet("http://127.0.0.1/");
        handler.addRangeHeader(partial);
        assertEquals("bytes=1234-", partial.getFirstHeader("Range").getValue());
    }

    @Test
    public void paramsFlattenNestedMapsAndLists() {
        // objectParams is filled directly; the nested map becomes bracketed keys and list items
        // are keyed by index, with the null at index 1 dropped while index 2 keeps its number.
        RequestParams params = new RequestParams();
        Map<String, Object> user = new HashMap<>();
        user.put("name", "小明");
        user.put("tags", Arrays.asList("a", null, "b"));
        params.objectParams.put("user", user);
        // The default locale is switched to one with Arabic-Indic digits to check that indexes are
        // still written with ASCII digits; the finally block restores it for other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            assertEquals("user[name]=小明&user[tags][0]=a&user[tags][2]=b", params.toString());
        } finally {
            Locale.setDefault(locale);
        }
        // getParamString percent-encodes the brackets and the name's UTF-8 bytes, while toString
        // leaves them as they are.
        assertEquals("user%5Bname%5D=%E5%B0%8F%E6%98%8E&user%5Btags%5D%5B0%5D=a&user%5Btags%5D%5B2%5D=b",
                params.getParamString());
    }
}
