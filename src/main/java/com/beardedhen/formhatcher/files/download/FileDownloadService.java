/*
 * Copies the bytes at a URL into a local file in the background and, on success, broadcasts
 * ACTION_FILE_DOWNLOADED carrying the destination file name. Each start intent supplies the source
 * URI, destination path and file name as string extras. onHandleIntent reads these into fields,
 * calls downloadFile, then sends the broadcast. Any exception is logged to analytics and logcat
 * instead of propagating, and no broadcast is sent in that case.
 */
package com.beardedhen.formhatcher.files.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.formhatcher.logging.AnalyticsLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads files in the background and broadcasts when a file is downloaded
 * @deprecated
 */
@Deprecated
public class FileDownloadService extends IntentService {

    // -----------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------
    public static final String EXTRA_FILE_DOWNLOAD_URI =
            "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_URI";
    public static final String EXTRA_FILE_DOWNLOAD_DST_FILE_PATH =
            "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH";
    public static final String EXTRA_FILE_DOWNLOAD_DST_FILE_NAME =
            "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME";

    /**
     * Receivers of this action get only the destination file name extra, not its full path.
     */
    public static final String ACTION_FILE_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED";

    /**
     * Passed to the IntentService constructor as the name of its worker thread.
     */
    private static final String SERVICE_NAME = "com.beardedhen.formhatcher.FILE_DOWNLOAD_SERVICE";

    // -----------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------

    private String uriString;
    private String dstFilePath;
    private String dstFileName;

    // -----------------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------------

    public FileDownloadService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // An intent without an extras bundle throws here; the catch below logs it with
            // whatever URI and path the fields still hold from an earlier intent.
            uriString = intent.getExtras().getString(EXTRA_FILE_DOWNLOAD_URI);
            dstFilePath = intent.getExtras().getString(EXTRA_FILE_DOWNLOAD_DST_FILE_PATH);
            dstFileName = intent.getExtras().getString(EXTRA_FILE_DOWNLOAD_DST_FILE_NAME);
            downloadFile(uriString, dstFilePath);
            // Reached only when downloadFile returns without throwing, so the broadcast marks a
            // completed copy.
            Intent downloadFinishedIntent = new Intent(ACTION_FILE_DOWNLOADED);
            downloadFinishedIntent.putExtra(EXTRA_FILE_DOWNLOAD_DST_FILE_NAME, dstFileName);
            getApplicationContext().sendBroadcast(downloadFinishedIntent);
        } catch (Exception e) {
            AnalyticsLogger.logError(getApplicationContext(),
                    AnalyticsLogger.AnalyticsEvent.FORM_FILE_DOWNLOAD_ERROR,
                    "Failed to load file from " + uriString + " to " + dstFilePath, e);
            Log.e("FormsOnMobile",
                    "Failed to load file from " + uriString + " to " + dstFilePath);
        }
    }

    // -----------------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------------

    private void downloadFile(String fromUri, String toCacheDestination) throws IOException {
        URL sourceURL = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            // A malformed URI throws before the destination file is opened, so no file is created
            // in that case.
            sourceURL = new URL(fromUri);
            // Opening the output first creates or truncates the destination, so if the connection
            // then fails, an empty file is left behind.
            out = new FileOutputStream(toCacheDestination);
            in = sourceURL.openStream();
            byte[] buffer = new byte[10000];
            int bytes;
            while ((bytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytes);
            }
        } finally {
            // close streams if open
            if (out != null) {
                // Close failures are swallowed so they do not replace an exception already thrown
                // from the try block, and the input stream still gets its close attempt.
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
