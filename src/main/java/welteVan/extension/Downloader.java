/*
 * Downloads a single file from a URL into external storage on an AsyncTask background thread and
 * reports start, progress, completion or failure to a DownloadListener. startDownload derives the
 * target file from the URL and calls execute, which leads to doInBackground running downloadFile.
 * Progress is published at most once a second as percent and speed strings, and those strings come
 * back through onProgressUpdate and reportProgress. Most listener callbacks are posted through a
 * Handler that is created when the object is constructed. onFailed is the exception: onPostExecute
 * calls it directly.
 */
package welteVan.extension;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * Raw AsyncTask: params and progress values are String arrays, and the result is null on success
 * or the exception text on failure.
 */
public class Downloader extends AsyncTask {
    private File targetFile;
    private String url;
    private boolean headOnly = false;
    /**
     * The Handler binds to the Looper of the thread that constructs this object. Callbacks posted
     * here run on that thread, so construct a Downloader on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled from the Content-Length header. It is -1 when the server does not send one, and in
     * that case progress stays at 0.
     */
    private int totalBytes;
    private Downloader.ProgressListener progressListener;
    private Downloader.DownloadListener listener;

    public Downloader() {
    }

    /**
     * Runs on the background thread and ignores its arguments in favour of this.url. It returns
     * null for a head-only call, for a file that is already complete and for a finished download.
     * Any exception returns its text instead.
     */
    protected String downloadFile(String... u) {
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(this.url)).openConnection();
            InputStream is = conn.getInputStream();
            this.totalBytes = conn.getContentLength();
            if (this.headOnly && this.progressListener != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Downloader.this.progressListener != null) {
                            Downloader.this.progressListener.onTotalSize(Downloader.this.totalBytes);
                        }

                    }
                });
            }

            if (this.headOnly) {
                return null;
            } else {
                boolean needDownload = true;
                // An existing file whose available byte count matches the reported length is
                // treated as already downloaded and kept. Otherwise it is deleted and fetched
                // again.
                if (this.targetFile.exists()) {
                    FileInputStream fis = new FileInputStream(this.targetFile);
                    if (fis.available() == this.totalBytes) {
                        needDownload = false;
                    } else {
                        this.targetFile.delete();
                    }
                    fis.close();
                }

                long startTime = System.currentTimeMillis();
                if (!needDownload) {
                    return null;
                } else {
                    this.targetFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(this.targetFile);
                    int readBytes = 0;
                    int downloadedBytes = 0;
                    byte[] buffer = new byte[1024];
                    long lastPubTime = startTime;

                    while ((readBytes = is.read(buffer)) != -1) {
                        downloadedBytes += readBytes;
                        // The long multiplier keeps the product from overflowing int for files
                        // above about 21 MB. For example, 512 of 2048 bytes gives 51200 / 2048 =
                        // 25 percent.
                        int progress = this.totalBytes > 0 ? (int) (downloadedBytes * 100L / this.totalBytes) : 0;
                        fos.write(buffer, 0, readBytes);
                        long time = System.currentTimeMillis();
                        int seconds = (int) ((time - startTime) / 1000L);
                        // Clamping to 1 avoids division by zero during the first second.
                        if (seconds == 0) {
                            seconds = 1;
                        }

                        // Limits publishing to one update per elapsed second rather than one per 1
                        // KB buffer read.
                        if (time > 1000L + lastPubTime) {
                            lastPubTime = time;
                            int bytesPerSecond = downloadedBytes / seconds;
                            // Example: 2048 bytes in 1 second gives 2.0KB/s, and 3145728 B/s gives
                            // 3.0MB/s. Rates above 1 GiB/s publish no update.
                            if (bytesPerSecond < 1024) {
                                this.publishProgress(new String[]{"" + progress, bytesPerSecond + "B/s"});
                            } else if (bytesPerSecond <= 1048576) {
                                float fSpeed = (float) bytesPerSecond / 1024.0F;
                                DecimalFormat df = new DecimalFormat("##0.0");
                                String kbText = df.format(fSpeed);
                                this.publishProgress(new String[]{"" + progress, kbText + "KB/s"});
                            } else if (bytesPerSecond <= 1073741824) {
                                float mbSpeed = (float) bytesPerSecond / 1024.0F / 1024.0F;
                                DecimalFormat df2 = new DecimalFormat("##0.0");
                                String mbText = df2.format(mbSpeed);
                                this.publishProgress(new String[]{"" + progress, mbText + "MB/s"});
                            }
                        }
                    }

                    fos.flush();
                    fos.close();
                    return null;
                }
            }
        } catch (Exception e) {
            // Returning the message makes onPostExecute see a non-null result and call onFailed.
            Log.e("", e.toString());
            return e.toString();
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so each download needs a new Downloader.
     */
    public void startDownload(String url, String gameName, Downloader.DownloadListener l) {
        this.url = url;
        this.listener = l;
        String sdcard = Environment.getExternalStorageDirectory().toString();
        String path = sdcard + "/RY_RECOMMOND_APK";
        File dirs = new File(path);
        if (!dirs.exists()) {
            dirs.mkdir();
        }
        String urlFileName = url.substring(7);
        urlFileName = urlFileName.replace('/', '_');
        this.targetFile = new File(path + "/" + urlFileName);
        this.headOnly = false;
        this.execute(new String[]{url});
    }

    protected void reportProgress(String... values) {
        // values[0] is the percent as text and values[1] the formatted speed, as built by
        // downloadFile.
        final int percent = Integer.parseInt(values[0]);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (Downloader.this.listener != null) {
                    Downloader.this.listener.onProgress(percent, Downloader.this.totalBytes, values[1]);
                }

            }
        });
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.downloadFile((String[]) params);
    }

    protected void notifySuccess(String result) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (Downloader.this.listener != null) {
                    Downloader.this.listener.onFinished(Downloader.this.targetFile);
                }

            }
        });
    }

    /**
     * Runs on the UI thread. A null result means success, and a non-null one carries the exception
     * text.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            this.notifySuccess((String) result);
        } else if (this.listener != null) {
            this.listener.onFailed();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Posting defers onStart until after onPreExecute returns, on the Handler's thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (Downloader.this.listener != null) {
                    Downloader.this.listener.onStart();
                }

            }
        });
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        this.reportProgress((String[]) values);
    }

    public interface DownloadListener {
        void onStart();

        void onProgress(int progress, float total, String speed);

        void onFinished(File file);

        void onFailed();
    }

    public interface ProgressListener {
        void onTotalSize(int size);
    }
}
