/*
 * Base for the sync steps. It holds the context, listener and job type that subclasses use when
 * reporting, and leaves start and stop to each job. An enum ties each step to the string resource
 * that names it, and a listener interface receives progress and outcome callbacks.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.Context;

import com.formsonmobile.lite.custom.R;

public abstract class SyncJob {

  protected Context context;
  protected SyncJobListener listener;
  protected SyncJobType jobType;

  public SyncJob(SyncJobType jobType, Context context, SyncJobListener listener) {
    this.jobType = jobType;
    this.listener = listener;
    this.context = context;
  }

  public SyncJobType getJobType() {
    return jobType;
  }

  public abstract void start();

  public abstract void stop();

  public enum SyncJobType {
    UPLOAD_FORMS(R.string.sync_job_upload_records), DOWNLOAD_TEMPLATES(
        R.string.sync_job_download_templates), DOWNLOAD_FORMS(R.string.sync_job_download_records), DOWNLOAD_OPTION_LISTS(
        R.string.sync_job_download_option_lists);
    
    /**
     * String resource id naming the job type, set once per constant and returned by
     * getStringResId.
     */
    int stringResId;
    
    private SyncJobType(int stringResId) {
      this.stringResId = stringResId;
    }
    
    public int getStringResId() {
      return stringResId;
    }
  }

  public interface SyncJobListener {

    /**
     * Progress and total are long so that both the int counters and the long total used by the
     * jobs can be passed.
     */
    public void onProgress(SyncJobType task, long progress, long total);
    
    public void onProgressFailure(SyncJobType task, long progress, long total);

    public void onFailure(SyncJobType task, String resultMessage);

    public void onError(SyncJobType task, String resultMessage);

    public void onSuccess(SyncJobType task, String resultMessage);
  }

}
