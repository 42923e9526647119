package welteVan.extension;

/**
 * A row moves NONE, STARTED, FINISHED, INSTALLED; a failed download returns it to NONE.
 */
public enum DownloadStatus {
    DOWNLOAD_NONE,      // initial status
    DOWNLOAD_STARTED,   // download started
    DOWNLOAD_FINISHED,  // download finished, pending for install
    DOWNLOAD_INSTALLED, // installed, pending for start
}
