/*
 * Sync job that refreshes form definitions. It asks the form manager to sync, learns how many
 * definitions must be downloaded, then counts per-definition download broadcasts until the last
 * one arrives and gives one final success or failure report. start registers the receiver before
 * starting the sync so that early broadcasts are caught. stop unregisters it and, if any
 * definition changed, broadcasts that definitions were updated.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.SyncListener;
import com.formsonmobile.lite.custom.R;

public class FormDefinitionSyncJob extends SyncJob {

  private DefinitionDownloadReceiver receiver;

  private int totalCount = 0;
  private int failureCount = 0;
  /**
   * Starts at 1 because it numbers the download in progress rather than those finished; with
   * totalCount 3, the third broadcast sees 3 >= 3 and ends the job.
   */
  private int processedCount = 1;
  /**
   * Set from the sync callback and read by stop to decide whether to send the definitions-updated
   * broadcast.
   */
  private boolean definitionsUpdated;

  /**
   * Only picks which failure message is used; failures themselves are counted in failureCount.
   */
  private int timeoutCount = 0;

  public FormDefinitionSyncJob(SyncJobType jobType, Context context, SyncJobListener listener) {
    super(jobType, context, listener);
  }

  @Override
  public void start() {
    receiver = new DefinitionDownloadReceiver();

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.beardedhen.formhatcher.ACTION_FORM_DEFINITION_DOWNLOADED");
    context.registerReceiver(receiver, filter);

    InputHoundApplication.getFormManager().syncDefinitions(new SyncListener() {

      @Override
      public void onSuccess(int defsToUpdate, boolean updated) {

        totalCount = defsToUpdate;
        definitionsUpdated = updated;

        // Zero or a negative count means nothing needs downloading, so the job reports success
        // straight away.
        if (defsToUpdate <= 0) {
          listener.onSuccess(jobType,
              context.getString(R.string.sync_status_download_defs_up_to_date));
        } else {
          // Reports the first item as in progress, for example 1 of 4.
          listener.onProgress(jobType, processedCount, totalCount);
        }

      }

      @Override
      public void onFailure() {
        // A failure of the sync as a whole is reported through onError rather than onFailure.
        listener.onError(getJobType(),
            context.getString(R.string.sync_status_download_def_error));
      }

    });

  }

  @Override
  public void stop() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
    if (definitionsUpdated) {
      context.sendBroadcast(new Intent("com.beardedhen.formhatcher.ACTION_FORM_DEFINITIONS_UPDATED"));
    }
  }

  private class DefinitionDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null
          && "com.beardedhen.formhatcher.ACTION_FORM_DEFINITION_DOWNLOADED".equals(intent.getAction())) {
        boolean success = intent.getBooleanExtra(
            "com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS", false);
        boolean timeoutError = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", false);

        if (!success) {
          failureCount++;
        }
        if (timeoutError) {
          timeoutCount++;
        }

        // The comparison uses the value before the increment, so the broadcast whose number equals
        // totalCount ends the job, while earlier broadcasts report progress.
        if (processedCount++ >= totalCount) {
          if (failureCount == 0) {
            listener.onSuccess(
                jobType,
                context.getString(R.string.sync_status_defs_download_success));
          } else {
            // Any timeout selects the timeout wording; the plural form is chosen by, and filled
            // with, the number of failed definitions.
            if (timeoutCount > 0) {
              listener.onFailure(jobType, context.getResources().getQuantityString(
                  R.plurals.sync_status_defs_download_failure_with_timeout, failureCount, failureCount));
            } else {
              listener.onFailure(jobType, context.getResources().getQuantityString(
                  R.plurals.sync_status_defs_download_failure, failureCount, failureCount));
            }
          }
        } else {
          // Progress carries the already incremented counter, naming the next item, and this
          // item's result picks the callback; for example, a failed first of 4 calls
          // onProgressFailure with 2 of 4.
          if (success) {
            listener.onProgress(jobType, processedCount, totalCount);
          } else {
            listener.onProgressFailure(jobType, processedCount, totalCount);
          }
        }
      }
    }
  }

}
