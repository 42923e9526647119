/*
 * Binary response handler carrying a file, which subclasses and same-package code set directly.
 */
package welteVan.loopj.android.http;

import java.io.File;

public abstract class FileResponseHandler extends BinaryResponseHandler {
    protected File file;
}
