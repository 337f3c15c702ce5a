/*
 * Runs four sync jobs one after another and shows a progress row for each. onCreateDialog inflates
 * a row per job type into the container, queues the jobs in upload, templates, option lists, forms
 * order, and starts the first. The dialog is the listener for every job. Success, error and
 * failure callbacks mark the row and start the next job, while progress callbacks only update the
 * totals. When the queue runs out or the user taps the button, finishAll stops the jobs, relabels
 * the button and broadcasts that form instances changed.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.beardedhen.formhatcher.server.sync.FormDefinitionSyncJob;
import com.beardedhen.formhatcher.server.sync.FormDownloadSyncJob;
import com.beardedhen.formhatcher.server.sync.FormUploadTask;
import com.beardedhen.formhatcher.server.sync.OptionListSyncJob;
import com.beardedhen.formhatcher.server.sync.SyncJob;
import com.beardedhen.formhatcher.server.sync.SyncJob.SyncJobListener;
import com.beardedhen.formhatcher.server.sync.SyncJob.SyncJobType;
import com.formsonmobile.lite.custom.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncDialog extends DialogFragment implements SyncJobListener {

    private static final String TAG = "DIALOG_SYNC";
    /**
     * Child positions in each row's status flipper: the first shows normal messages, the second
     * shows error messages.
     */
    private static final int FLIPPER_FIRST_CHILD = 0;
    private static final int FLIPPER_SECOND_CHILD = 1;

    /**
     * Caches one row's views so callbacks can update them by job type without searching the layout
     * again.
     */
    static class TaskRowViews {
        TextView description;
        TextView totals;
        ViewFlipper iconSwitcher;
        ViewFlipper statusSwitcher;
    }

    /**
     * index is the child shown in the row's icon flipper, animated marks the state whose icon
     * spins, and colorRes colours the description. Only STARTED spins and uses white text.
     */
    private enum SyncState {
        NOT_STARTED(0, false, R.color.darker_grey),
        STARTED(1, true, R.color.white),
        FINISHED_SUCCESS(2, false, R.color.darker_grey),
        FINISHED_ERROR(3, false, R.color.darker_grey);

        int index;
        boolean animated;
        int colorRes;

        private SyncState (int index, boolean animated, int colorRes) {
            this.index = index;
            this.animated = animated;
            this.colorRes = colorRes;
        }
    }

    /**
     * Position in tasks of the next job to start; startNextTask increments it as each job starts.
     */
    private int nextTaskIndex = 0;
    /**
     * Keyed by job type, so a callback for a type that has no row is ignored by setState and
     * setTotals.
     */
    private Map<SyncJobType, TaskRowViews> rows;
    private List<SyncJob> tasks;

    private ViewGroup progressContainer;
    private Button cancelButton;

    /**
     * Creates and shows a SyncDialog immediately
     * @param activity the activity to use
     */
    public static void show (FragmentActivity activity) {
        SyncDialog dialogFragment = newInstance();
        FragmentTransaction fragmentTransaction =
                activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialogFragment, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static SyncDialog newInstance () {
        return new SyncDialog();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.sync_dialog);
        // Not cancelable, so the dialog closes only through the cancel or finish button.
        setCancelable(false);

        rows = new HashMap<>();
        progressContainer = (ViewGroup) dialog.findViewById(R.id.sync_progress_container);

        tasks = new ArrayList<>();
        // The order of these calls fixes both the row order on screen and the order in which the
        // jobs run.
        addTaskRow(SyncJobType.UPLOAD_FORMS, new FormUploadTask(SyncJobType.UPLOAD_FORMS, getActivity(), this));
        addTaskRow(SyncJobType.DOWNLOAD_TEMPLATES, new FormDefinitionSyncJob(SyncJobType.DOWNLOAD_TEMPLATES, getActivity(), this));
        addTaskRow(SyncJobType.DOWNLOAD_OPTION_LISTS, new OptionListSyncJob(SyncJobType.DOWNLOAD_OPTION_LISTS, getActivity(), this));
        addTaskRow(SyncJobType.DOWNLOAD_FORMS, new FormDownloadSyncJob(SyncJobType.DOWNLOAD_FORMS, getActivity(), this));

        cancelButton = (Button) dialog.findViewById(R.id.sync_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncDialog.this.onCancelClicked();
            }
        });

        // The first job starts as soon as the dialog is built; each later job is started from the
        // previous job's completion callback.
        startNextTask();

        return dialog;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Stops this instance's jobs so a recreated dialog does not run alongside them.
        if (tasks != null) {
            for (SyncJob task : tasks) {
                task.stop();
            }
        }
    }

    /**
     * The same button cancels while jobs run and closes the dialog once finishAll has relabelled
     * it; both paths stop the jobs and broadcast before dismissing.
     */
    private void onCancelClicked () {
        finishAll();
        SyncDialog.this.dismiss();
    }

    /**
     * Inflates the row without attaching it, fills in its views, then adds it to the container and
     * queues the job at the same index as its row.
     */
    private void addTaskRow (SyncJobType syncJobType, SyncJob task) {
        ViewGroup customView = (ViewGroup) getActivity()
                .getLayoutInflater()
                .inflate(R.layout.sync_progress_row, null, false);

        TaskRowViews taskRowViews = new TaskRowViews();
        taskRowViews.description = (TextView) customView.findViewById(R.id.sync_progress_row_description);
        taskRowViews.description.setText(syncJobType.getStringResId());
        taskRowViews.iconSwitcher = (ViewFlipper) customView.findViewById(R.id.sync_progress_icon_switcher);
        taskRowViews.statusSwitcher = (ViewFlipper) customView.findViewById(R.id.sync_progress_row_status_switcher);
        taskRowViews.totals = (TextView) customView.findViewById(R.id.sync_progress_row_totals);

        rows.put(syncJobType, taskRowViews);
        progressContainer.addView(customView);
        tasks.add(task);
    }

    /**
     * Example: with four jobs, once the fourth job reports back nextTaskIndex is 4, which equals
     * the size of tasks, so finishAll runs instead of starting another job.
     */
    private void startNextTask () {
        if (nextTaskIndex < tasks.size()) {
            SyncJob task = tasks.get(nextTaskIndex++);
            setState(task.getJobType(), SyncState.STARTED);
            task.start();
        } else {
            finishAll();
        }
    }

    private void finishAll () {
        // Relabels the button so the user can see the run has ended; tapping it again goes through
        // onCancelClicked.
        cancelButton.setText(R.string.general_finish);

        // Stops every job, including ones already finished or not yet started.
        for (SyncJob task : tasks) {
            task.stop();
        }

        // Broadcast without extras so any screen showing form instances can reload after a sync.
        Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FORM_INSTANCES_UPDATED");
        getActivity().sendBroadcast(intent);
    }

    private void setState (SyncJobType syncJobType, SyncState state) {
        setState(syncJobType, state, null, false);
    }

    private void setState (SyncJobType syncJobType, SyncState state, String message, boolean isError) {
        TaskRowViews rowViews = rows.get(syncJobType);
        if (rowViews != null && state != null) {
            // Clears the spin from the icon currently shown before switching, so a finished row
            // stops rotating.
            rowViews.iconSwitcher.getCurrentView().clearAnimation();
            rowViews.iconSwitcher.setDisplayedChild(state.index);

            if (state.animated) {
                View animatedView = rowViews.iconSwitcher.getChildAt(state.index);
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
                animatedView.startAnimation(rotation);
            }

            rowViews.description.setTextColor(getActivity().getResources().getColor(state.colorRes));

            // A null message leaves the status text as it was; otherwise isError chooses which
            // status child shows the text.
            if (message != null) {
                rowViews.statusSwitcher.setDisplayedChild(isError ? FLIPPER_SECOND_CHILD : FLIPPER_FIRST_CHILD);
                TextView currentTextView = (TextView) rowViews.statusSwitcher.getCurrentView();
                currentTextView.setText(message);
            }
        }
    }

    /**
     * Formats progress and totals into the sync_total string, for example 3 and 10 as the two
     * format arguments.
     */
    private void setTotals (SyncJobType syncJobType, long progress, long totals) {
        TaskRowViews rowViews = rows.get(syncJobType);
        if (rowViews != null) {
            rowViews.totals.setText(getString(R.string.sync_total, progress, totals));
        }
    }

    /* SyncJobListener callbacks - set states and text */

    @Override
    public void onFailure (SyncJobType syncJobType, String errorMsg) {
        // Failure and error are treated alike: mark the row as an error and carry on with the
        // next job.
        setState(syncJobType, SyncState.FINISHED_ERROR, errorMsg, true);
        startNextTask();
    }

    @Override
    public void onProgress (SyncJobType syncJobType, long progress, long totals) {
        setTotals(syncJobType, progress, totals);
    }

    /**
     * Updates only the counts; the row's state is left for the job's final success, error or
     * failure callback.
     */
    @Override
    public void onProgressFailure (SyncJobType syncJobType, long current, long total) {
        setTotals(syncJobType, current, total);
    }

    @Override
    public void onSuccess (SyncJobType syncJobType, String msg) {
        // Shows msg in the normal status child, then moves on to the next job, or to finishAll
        // after the last one.
        setState(syncJobType, SyncState.FINISHED_SUCCESS, msg, false);
        startNextTask();
    }

    @Override
    public void onError (SyncJobType syncJobType, String errorMsg) {
        setState(syncJobType, SyncState.FINISHED_ERROR, errorMsg, true);
        startNextTask();
    }
}
