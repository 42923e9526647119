/*
 * Wraps one parsed JSON reply from the server and exposes its ret flag, message and data.
 * Construction also passes any server_time on to ApkUtils, so signed URLs follow the server's
 * clock.
 */
package welteVan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
    private JSONObject jsonObject;

    public ServerResponse(String jsonString) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        jsonObject = new JSONObject(jsonString);
        if (jsonObject != null && !jsonObject.isNull("server_time")) {
            ApkUtils.setServerTime(jsonObject.getLong("server_time"));
        }
    }

    public boolean isSuccess() throws JSONException {
        // Only ret equal to 1 counts as success; a missing or non-numeric ret throws
        // JSONException.
        return (jsonObject != null) && (jsonObject.getInt("ret") == 1);
    }

    public String getMessage() throws JSONException {
        return jsonObject == null ? "m_jsonObject为null":jsonObject.getString("message");
    }

    public JSONObject getData() throws JSONException {
        return (jsonObject != null && !jsonObject.isNull("data")) ? jsonObject.getJSONObject("data"):null;
    }

    JSONArray getDataArray() throws JSONException {
        // data that is absent, null or the literal false yields null; any other value that is not
        // an array throws JSONException.
        return (jsonObject != null && !jsonObject.isNull("data") && !jsonObject.get("data").equals(false)) ? jsonObject.getJSONArray("data"):null;
    }
}
