/*
 * Sync job that downloads form records through DownloadFormListService and follows them through
 * two kinds of broadcast. A single list broadcast gives the number of records to fetch, then one
 * broadcast per record reports that record's result. The same counter scheme as the definition
 * job, starting at 1 and compared against the total, makes the last record's broadcast report the
 * overall outcome. The receiver is registered before the service is started and is unregistered in
 * stop.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beardedhen.formhatcher.server.service.form.download.DownloadFormListService;
import com.formsonmobile.lite.custom.R;

public class FormDownloadSyncJob extends SyncJob {

  private FormDownloadReceiver receiver;

  /**
   * Numbered from 1 so it names the record in progress; totalCount stays 0 until the list
   * broadcast sets it.
   */
  private int processedCount = 1;
  private int failureCount = 0;
  private long totalCount = 0;
  /**
   * Counts per-record timeouts only; a timeout on the list fetch is reported directly and not
   * counted here.
   */
  private int timeoutCount = 0;

  public FormDownloadSyncJob(SyncJobType jobType, Context context, SyncJobListener listener) {
    super(jobType, context, listener);
  }

  @Override
  public void start() {
    receiver = new FormDownloadReceiver();

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.beardedhen.formhatcher.ACTION_FORM_LIST_DOWNLOADED");
    filter.addAction("com.beardedhen.formhatcher.ACTION_FORM_DOWNLOADED");
    context.registerReceiver(receiver, filter);

    Intent serviceIntent = new Intent(context, DownloadFormListService.class);
    context.startService(serviceIntent);
  }

  @Override
  public void stop() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  private class FormDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        // Record results rely on totalCount from the list broadcast; a record broadcast arriving
        // first would find 1 >= 0 and end the job at once.
        if ("com.beardedhen.formhatcher.ACTION_FORM_DOWNLOADED".equals(intent.getAction())) {
          // Figure out progress for an individual file
          boolean success = intent.getBooleanExtra(
              "com.beardedhen.formhatcher.EXTRA_FORM_DOWNLOAD_SUCCESS", false);
          boolean timeoutError = intent.getBooleanExtra(
              "com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", false);

          if (!success) {
            failureCount++;
          }
          if (timeoutError) {
            timeoutCount++;
          }

          // Check if all files have completed and form completion status
          if (processedCount++ >= totalCount) {
            // Unlike the definition job, a timeout here gives a fixed message without the failure
            // count.
            if (failureCount == 0) {
              listener.onSuccess(jobType, context.getString(R.string.sync_status_download_success));
            } else {
              if (timeoutCount > 0) {
                listener.onFailure(jobType,
                    context.getString(R.string.sync_status_download_failure_with_timeout));
              } else {
                listener.onFailure(
                    jobType,
                    context.getResources().getQuantityString(
                        R.plurals.sync_status_form_download_failure, failureCount, failureCount));
              }
            }
          }
          else {
            // Progress carries the incremented counter; for example, after the first of 5 records
            // it reports 2 of 5.
            if (success) {
              listener.onProgress(jobType, processedCount, totalCount);
            }
            else {
              listener.onProgressFailure(jobType, processedCount, totalCount);
            }
          }
        } else if ("com.beardedhen.formhatcher.ACTION_FORM_LIST_DOWNLOADED".equals(intent.getAction())) {
          // Figure out total quantity of files to be downloaded, by the forms
          boolean success = intent.getBooleanExtra(
              "com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS", false);
          boolean timeoutError = intent.getBooleanExtra(
              "com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", false);
          // Defaults to 0 when the extra is absent, which on a successful fetch reports that there
          // is nothing to download.
          totalCount = intent.getIntExtra("com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_COUNT", 0);

          // A failed list fetch ends the job here, using the timeout wording when the server timed
          // out.
          if (success) {
            if (totalCount > 0) {
              listener.onProgress(jobType, processedCount, totalCount);
            } else {
              listener.onSuccess(jobType,
                  context.getString(R.string.sync_status_no_records_to_download));
            }
          } else {
            if (timeoutError) {
              listener.onFailure(jobType,
                  context.getString(R.string.sync_status_download_failure_with_timeout));
            } else {
              listener.onFailure(jobType, context.getString(R.string.sync_status_download_failure));
            }
          }
        }
      }
    }
  }

}
