package com.beardedhen.formhatcher.files.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Wapper for initiating a download from a given Uri in the background.
 * @deprecated
 */
@Deprecated
public class DownloadLauncher {

    private Context context;

    /**
     * Hold an application context if this outlives an Activity, since the service start only needs
     * a Context.
     */
    public DownloadLauncher(Context context) {
        this.context = context;
    }

    /**
     * Launches a FileDownloadService to download the given Uri and places it into the cache destination provide
     * @param fromUri               the Uri of the file to be downloaded
     * @param toCacheDestination    the file destination in the cache for the file to be written to
     */
    public void startDownload(Uri fromUri, File toCacheDestination) {
        Intent downloadServiceIntent = new Intent(context, FileDownloadService.class);
        // Throws NullPointerException if fromUri or toCacheDestination is null, before the service
        // is started.
        downloadServiceIntent.putExtra(FileDownloadService.EXTRA_FILE_DOWNLOAD_URI,
                fromUri.toString());
        downloadServiceIntent.putExtra(FileDownloadService.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH,
                toCacheDestination.getAbsolutePath());
        downloadServiceIntent.putExtra(FileDownloadService.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME,
                toCacheDestination.getName());
        // The download runs asynchronously; completion is signalled only by the
        // ACTION_FILE_DOWNLOADED broadcast.
        context.startService(downloadServiceIntent);
    }
}
