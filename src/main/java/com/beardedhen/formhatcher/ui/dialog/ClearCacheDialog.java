/*
 * Shows a confirmation prompt and, when it is confirmed, starts a background task that removes
 * option list items through OptionListItemDao, then reports the outcome in a toast. show adds the
 * dialog to the activity's support fragment manager under a fixed tag. onCreateDialog builds the
 * alert, and the positive button starts ClearCacheTask with the application context captured when
 * the dialog was built. Cancel only closes the dialog.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.beardedhen.formhatcher.db.OptionListItemDao;
import com.beardedhen.formhatcher.logging.LogTags;
import com.formsonmobile.lite.custom.R;

import java.sql.SQLException;

/**
 * Asks before clearing the cache of generated option list items, then deletes the ones no form
 * uses on a background thread.
 */
public class ClearCacheDialog extends DialogFragment {

    private static final String TAG = "DIALOG_CLEAR_CACHE";

    public static void show(FragmentActivity activity) {
        new ClearCacheDialog().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured while the fragment is attached, because the click can come later, and the task
        // can run on after the activity is gone; the application context stays valid for both.
        final Context appContext = getActivity().getApplicationContext();

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.clear_cache_confirmation_prompt)
                .setPositiveButton(R.string.clear_cache_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ClearCacheTask(appContext).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Holds the application context, so the task may outlive the dialog and its activity.
     */
    private static class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;

        ClearCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A SQLException becomes a false result, so onPostExecute on the main thread can
                // show the error toast instead of the task dying with the exception.
                new OptionListItemDao(context).clearUnusedOptionItem();
                return true;
            } catch (SQLException e) {
                Log.e(LogTags.TAG, "Failed to clear unused option list items", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean cleared) {
            // cleared is never null here, because doInBackground returns only true or false.
            Toast.makeText(context, cleared ? R.string.clear_cache_done : R.string.clear_cache_error, Toast.LENGTH_SHORT).show();
        }
    }
}
