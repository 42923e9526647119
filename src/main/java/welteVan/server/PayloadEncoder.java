package welteVan.server;

import android.util.Base64;

/**
 * Encodes a request's JSON payload into the text of its data parameter.
 */
public class PayloadEncoder {

    public static String encode(byte[] data) {
        // NO_WRAP keeps the Base64 on one line with no newlines, so it fits a single parameter
        // value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
