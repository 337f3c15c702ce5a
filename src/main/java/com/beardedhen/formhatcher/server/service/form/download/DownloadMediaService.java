/*
 * Downloads one media file for a form, chosen by an image id extra, into the form's local file
 * storage. onHandleIntent acts only while the network is connected. It looks up the
 * ImageSynchItem, loads its form instance, finds the local destination through FormFiles and sends
 * a DownloadFormInstanceMediaRequest for the remote file name. The request callbacks call
 * onFileDownloaded and onFileDownloadFailed, which read the item kept in a field. A completed
 * download is announced with ACTION_FILE_DOWNLOADED and the local filename; failures are logged
 * and sent to analytics with no broadcast.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.network.NetworkChecker;
import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.requests.CustomJsonSerialiser;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormInstanceMediaRequest;
import com.formsonmobile.lite.custom.R;

import java.io.File;

/**
 * Service for downloading media files for a form to the application file storage
 *
 */

public class DownloadMediaService extends IntentService {

  /**
   * Used as the name of the IntentService worker thread.
   */
  private static final String serviceAction = "com.beardedhen.formhatcher.DOWNLOAD_MEDIA_SERVICE";

  /**
   * These fields are filled for each intent. The callbacks read imageSynchItem, so it holds the
   * item of the most recent intent.
   */
  private Context context;
  private FormInstanceDao formInstanceDao;
  private ImageSynchItemDao imageSynchItemDao;
  private FormInstance formInstance;
  private ImageSynchItem imageSynchItem;

  protected String hostUrl;

  public DownloadMediaService() {
    super(serviceAction);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    try {
      context = getApplicationContext();

      hostUrl = AppPreferences.getServerHostUrl(context);
      formInstanceDao = new FormInstanceDao(context);
      imageSynchItemDao = new ImageSynchItemDao(context);

      // When offline, the intent is dropped with no broadcast or log.
      if (NetworkChecker.isConnected(context)) {
        // Bundle.getInt returns 0 when the extra is absent, so a missing id looks up item 0.
        int imageId = workIntent.getExtras().getInt("com.beardedhen.formhatcher.EXTRA_IMAGE_ID");
        imageSynchItem = imageSynchItemDao.get(imageId);
        // An unknown id ends the run with nothing reported.
        if (imageSynchItem != null) {

          formInstance = formInstanceDao.get(imageSynchItem.getFormInstanceId());

          File destinationFile = FormFiles.getFormFile(context, formInstance, imageSynchItem.getLocalFilename());
          // The request is sent only when the destination resolves to a file that already exists;
          // otherwise nothing happens.
          if (destinationFile != null && destinationFile.exists()) {
            DownloadFormInstanceMediaRequest request = new DownloadFormInstanceMediaRequest(context, formInstance, imageSynchItem.getRemoteFilename(), destinationFile);
            RemoteRequestHandler requestHandler = new RemoteRequestHandler();
            final boolean poolConnection = getResources().getBoolean(R.bool.api_connection_pooling);
            requestHandler.processRequest(
                context,
                request,
                new RemoteResponseListener() {

                  @Override
                  public void responseSuccess(Object response) {
                    onFileDownloaded((File) response);
                  }

                  public void onFileDownloaded(File dstFile) {
                    // Qualified with DownloadMediaService.this because an unqualified call here
                    // would resolve to this anonymous class's own onFileDownloaded and call
                    // itself.
                    DownloadMediaService.this.onFileDownloaded(dstFile);
                  }

                  @Override
                  public void responseFailure(RemoteRequestFailureParams failureParams) {
                    DownloadMediaService.this.onFileDownloadFailed();
                  }
                },
                new CustomJsonSerialiser(),
                false,
                true,
                poolConnection);

          }
        }
      }
    } catch (Exception e) {
    }
  }

  private void onFileDownloaded(File dstFile) {
    // A null file on the success path is handled as a failure.
    if (dstFile != null) {
      Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED");
      intent.putExtra("com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME", imageSynchItem.getLocalFilename());
      getApplicationContext().sendBroadcast(intent);
    } else {
      onFileDownloadFailed();
    }
  }

  private void onFileDownloadFailed() {
    // Names the data field and the local filename, so the failing item can be identified.
    AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_FILE_DOWNLOAD_ERROR, "Failed to download file " + imageSynchItem.getDataFieldName() + " to " + imageSynchItem.getLocalFilename(), null);
    Log.e("FormsOnMobile", "Failed to download file " + imageSynchItem.getDataFieldName() + " to " + imageSynchItem.getLocalFilename());
  }

}
