/*
 * Resumes a file download by asking the server only for the bytes after those already on disk.
 */
package welteVan.loopj.android.http;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class RangeResumeHandler extends FileResponseHandler {
    private boolean rangeRequested = false;
    private long resumeOffset = 0;

    /**
     * With an existing writable file of 5000 bytes, the header becomes "Range: bytes=5000-". An
     * empty or missing file leaves the request unchanged.
     */
    public void addRangeHeader(HttpUriRequest request) {
        if ( (file.exists() && file.canWrite()) )
            resumeOffset = file.length();
        if (resumeOffset > 0) {
            rangeRequested = true;
            request.setHeader("Range", "bytes=" + resumeOffset + "-");
        }
    }
}
