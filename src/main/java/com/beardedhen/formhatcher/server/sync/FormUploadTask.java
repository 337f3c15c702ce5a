/*
 * Runs the upload part of a sync. It counts forms waiting to upload, starts UploadAllFormsService
 * for them, and follows the service's broadcasts to report progress and the final outcome to the
 * SyncJobListener. The broadcast receiver shares the counters set up by start, and stop must be
 * called to unregister the receiver that start registered. When nothing is waiting, the job
 * succeeds at once without starting the service.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.server.service.form.upload.UploadAllFormsService;
import com.formsonmobile.lite.custom.R;

import java.sql.SQLException;

public class FormUploadTask extends SyncJob {

    /**
     * Set once in start; it is the number of per-form broadcasts expected before the job reports
     * its outcome.
     */
    private long totalForms = 0;
    /**
     * A 1-based position that starts at 1, so the first progress report reads 1 of total.
     */
    private long currentIndex = 1;
    /**
     * Forms reported as unsuccessful so far; zero at the end means overall success.
     */
    private long failureCount = 0;
    /**
     * Server timeouts reported so far, counted separately from failures and used only to pick the
     * failure message.
     */
    private long timeoutCount = 0;

    private UploadReceiver uploadReceiver;

    public FormUploadTask(SyncJobType jobType, Context context, SyncJobListener listener) {
        super(jobType, context, listener);
    }

    @Override
    public void start() {
        FormInstanceDao dao = new FormInstanceDao(context);
        try {

            // Forms in both the COMPLETED and the UPLOADING state count as waiting.
            totalForms = dao.getCount(new FormListInstance.InspectionStatus[]{
                    FormListInstance.InspectionStatus.COMPLETED,
                    FormListInstance.InspectionStatus.UPLOADING
            });

            if (totalForms > 0) {
                uploadReceiver = new UploadReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.beardedhen.formhatcher.ACTION_FORM_UPLOADED");
                filter.addAction("com.beardedhen.formhatcher.ACTION_ALL_FORM_UPLOAD_ERROR");
                // The receiver is registered before the service is started, so broadcasts sent by
                // the service after it starts can be received.
                context.registerReceiver(uploadReceiver, filter);
                Intent intent = new Intent(context, UploadAllFormsService.class);
                context.startService(intent);
                // Reports 1 of totalForms straight away.
                listener.onProgress(jobType, currentIndex, totalForms);
            } else {
                // Nothing to upload, so the job succeeds without a receiver or the service.
                listener.onSuccess(jobType, context.getString(R.string.sync_status_no_records_to_upload));
            }
        } catch (SQLException e) {
            Log.e("FormsOnMobile", "Failed to get completed form count", e);
            // If the count query fails, the job reports an error and neither the receiver nor the
            // service is started.
            listener.onError(jobType, context.getString(R.string.sync_status_error_getting_form_count));
        }
    }

    @Override
    public void stop() {
        // The null check lets stop run when start registered nothing or stop has already run.
        if (uploadReceiver != null) {
            context.unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    private class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent != null) {
                if ("com.beardedhen.formhatcher.ACTION_FORM_UPLOADED".equals(intent.getAction())) {
                    // Missing extras default to false, so a broadcast without the success flag
                    // counts as a failure.
                    boolean success = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_FORM_UPLOAD_SUCCESS", false);
                    boolean serverTimeout = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", false);

                    if (!success) {
                        failureCount++;
                    }
                    if (serverTimeout) {
                        timeoutCount++;
                    }

                    // compares the index before it is advanced
                    if (currentIndex++ >= totalForms) {
                        // Reached on the totalForms-th broadcast. With 3 forms, broadcasts 1 and 2
                        // find 1 and 2 below 3 and report progress 2 and 3, and broadcast 3 finds
                        // 3 >= 3 and ends here.
                        if (failureCount == 0) {
                            listener.onSuccess(jobType, context.getString(R.string.sync_status_upload_success));
                        } else {
                            // When any timeout occurred, the timeout message is used instead of
                            // the failure count.
                            if (timeoutCount > 0) {
                                listener.onFailure(jobType, context.getString(R.string.sync_status_upload_failure_with_timeout));
                            } else {
                                // failureCount is both the plural selector and the format
                                // argument, so 2 failures pick the plural form and show 2.
                                listener.onFailure(jobType,
                                        context.getResources()
                                                .getQuantityString(
                                                        R.plurals.sync_status_upload_failure,
                                                        (int) failureCount,
                                                        (int) failureCount
                                        )
                                );
                            }
                        }
                    } else {
                        // Reports the already advanced index, the position of the next form; a
                        // failed form is reported through onProgressFailure instead.
                        if (success) {
                            listener.onProgress(jobType, currentIndex, totalForms);
                        } else {
                            listener.onProgressFailure(jobType, currentIndex, totalForms);
                        }
                    }
                } else if ("com.beardedhen.formhatcher.ACTION_ALL_FORM_UPLOAD_ERROR".equals(intent.getAction())) {
                    // A whole-run error reports a generic failure regardless of the counters; the
                    // receiver stays registered until stop is called.
                    listener.onFailure(jobType, context.getString(R.string.sync_status_upload_failure));
                }
            }
        }
    }
}
