/*
 * Fetches the list of forms to download and starts a DownloadFormService for each item, passing
 * the item's form instance id and definition label as extras. The list request goes through
 * RemoteRequestHandler with an anonymous listener. On success the item count is kept in formCount
 * and reported in a list-downloaded broadcast; on a failure or a setup error, a failed broadcast
 * is sent. Each started service reports its own result in a separate broadcast.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormListRequest;
import com.beardedhen.formhatcher.server.requests.form.FormDownloadItem;
import com.beardedhen.formhatcher.server.requests.form.FormDownloadListResponse;
import com.formsonmobile.lite.custom.R;

/**
 * A service for obtaining a list of forms from the webservice and creating them in the app DB
 *
 */
public class DownloadFormListService extends IntentService {

  /**
   * Used as the name of the IntentService worker thread.
   */
  private static final String serviceAction = "com.beardedhen.formhatcher.DOWNLOAD_FORM_LIST_SERVICE";
  /**
   * Read by sendDownloadBroadcast. It is set only when a non-null list arrives, so other
   * broadcasts carry the value it last held, which is zero on a fresh instance.
   */
  private int formCount = 0;

  public DownloadFormListService() {
    super(serviceAction);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    try {
      // START A SUB-SERVICE FOR OBTAINING EACH FORM INSTANCE
      RemoteRequestHandler requestHandler = new RemoteRequestHandler();
      DownloadFormListRequest request = new DownloadFormListRequest(getApplicationContext());
      final boolean poolConnection = getResources().getBoolean(R.bool.api_connection_pooling);

      requestHandler.processRequest(
          getApplicationContext(),
          request,
          new RemoteResponseListener() {

            @Override
            public void responseSuccess(Object response) {
              onListReceived((FormDownloadListResponse) response);
            }

            public void onListReceived(FormDownloadListResponse response) {
              if (response != null) {

                // The count is stored before any form service starts, so the broadcast below
                // carries the number of forms queued. For example, a list of three items starts
                // three DownloadFormService runs and broadcasts success with a count of 3.
                formCount = response.size();
                for (FormDownloadItem form : response) {
                  // DownloadFormService reads these two extras under the same keys and needs both
                  // to build its request.
                  Intent workIntent = new Intent(DownloadFormListService.this, DownloadFormService.class);
                  workIntent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", form.getFormInstanceID());
                  workIntent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL", form.getFormLabel());
                  startService(workIntent);
                }
              }
              sendDownloadBroadcast(true, false);
            }

            @Override
            public void responseFailure(RemoteRequestFailureParams failureParams) {
              Log.e("FormsOnMobile", "Server error downloading form list");
              // The connection-error flag is sent in the timeout extra.
              sendDownloadBroadcast(false, failureParams.isConnectionError());
            }

          },
          new JSONSerialiser(),
          false,
          true,
          poolConnection);

    } catch (Exception e) {
      // Setup errors are reported as failures that are not connection errors.
      Log.e("FormsOnMobile", "Error downloading form list", e);
      sendDownloadBroadcast(false, false);
    }
  }

  protected void sendDownloadBroadcast(boolean downloadStatus, boolean timeout) {
    Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FORM_LIST_DOWNLOADED");
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS", downloadStatus);
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_COUNT", formCount);
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", timeout);
    getApplicationContext().sendBroadcast(intent);
  }

}
