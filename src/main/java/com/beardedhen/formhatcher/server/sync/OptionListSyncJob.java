/*
 * Sync job that fetches all option lists in one remote request, stores them in the local database
 * and clears the form manager's cached option lists. Everything finishes inside the response
 * callbacks, and there is no receiver to release, so stop does nothing.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.Context;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.server.requests.options.OptionListRequest;
import com.beardedhen.formhatcher.server.requests.options.OptionListResponse;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.formsonmobile.lite.custom.R;

public class OptionListSyncJob extends SyncJob {

  public OptionListSyncJob(SyncJobType jobType, Context context, SyncJobListener listener) {
    super(jobType, context, listener);
  }

  @Override
  public void start() {
    RemoteRequestHandler<OptionListResponse> requestHandler = new RemoteRequestHandler<OptionListResponse>();

    OptionListRequest request = new OptionListRequest(context);
    requestHandler.processRequest(context, request, new RemoteResponseListener<OptionListResponse>() {

      @Override
      public void responseSuccess(OptionListResponse response) {
        // record that the option lists were synced
        PreferenceStore preference = new PreferenceStore(context);
        // The sync is marked done before the response is checked, so a null response or a failed
        // save still counts as synced.
        preference.markOptionListsSynced();

        // A null response skips storing but still reaches the success report below.
        if (response != null) {
          OptionListDao optionListDao = new OptionListDao(context);
          try {
            // The cache is cleared only after addAll returns; if saving throws, the error is
            // logged, the old cache stays, and the job still reports success.
            optionListDao.addAll(response.getOptionLists());
            // Force form manager to clear cache
            InputHoundApplication.getFormManager().clearOptionListCache();
          } catch (Exception e) {
            Log.e("FormsOnMobile", "Failed to save option list", e);
          }
        }
        listener.onSuccess(jobType, context.getString(R.string.sync_status_option_list_success));
      }

      @Override
      public void responseFailure(RemoteRequestFailureParams params) {
        // Connection errors get the timeout wording, and null params get the generic failure
        // message.
        if (params != null && params.isConnectionError()) {
          listener.onFailure(jobType,
              context.getString(R.string.sync_status_option_list_failure_with_timeout));
        } else {
          listener.onFailure(jobType,
              context.getString(R.string.sync_status_option_list_failure));
        }
      }
      
    }, new JSONSerialiser(), true, true, true);
  }

  @Override
  public void stop() {
    // Nothing to do
  }

}
