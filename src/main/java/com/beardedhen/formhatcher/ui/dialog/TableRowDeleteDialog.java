/*
 * Asks the user to confirm deleting a table row and reports a confirmation by broadcast. show
 * stores the caller's id in arguments and adds the fragment with commitAllowingStateLoss, and
 * onCreateDialog reads the id back for the Yes handler. Yes broadcasts the id with the DELETE_ROW
 * option and then dismisses. No, back and outside taps close the dialog without sending anything.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beardedhen.formhatcher.form.builder.FormBuilder;
import com.formsonmobile.lite.custom.R;

public class TableRowDeleteDialog extends DialogFragment {

    private static final String TAG = "DIALOG_TABLE_ROW_DELETE_CONFIRMATION";

    /**
     * Same key string as in MessageDialog; each fragment has its own arguments bundle, so the two
     * do not interfere.
     */
    private static final String ARG_DIALOG_ID = "com.beardedhen.formhatcher.dialog.ARG_DIALOG_ID";

    private String dialogId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Displays a dialog containing a confirmation message
     * @param activity the activity to inflate the dialog into
     */
    public static void show (FragmentActivity activity, String dialogId) {

        TableRowDeleteDialog df = TableRowDeleteDialog.newInstance(dialogId);
        FragmentTransaction fragmentTransaction =
                activity.getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(df, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private static TableRowDeleteDialog newInstance (String dialogId) {
        TableRowDeleteDialog fragment = new TableRowDeleteDialog();
        Bundle args = new Bundle();
        // A null id is stored as-is, and the Yes broadcast then carries a null id extra.
        args.putString(ARG_DIALOG_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.form_table_row_delete_confirmation_dialog);

        dialogId = getArguments().getString(ARG_DIALOG_ID);
        // Unlike MessageDialog's default, this dialog can be dismissed with back or an outside
        // tap, which counts as declining.
        setCancelable(true);

        TextView confirmationPrompt = (TextView) dialog.findViewById(R.id.confirmation_prompt);
        Button yesButton = (Button) dialog.findViewById(R.id.yes_button);
        Button noButton = (Button) dialog.findViewById(R.id.no_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED");
                intent.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID", dialogId);
                // The option is sent as an ordinal int, so receivers must decode it against the
                // same RowEditOption declaration order; reordering the enum changes the value
                // sent.
                intent.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED", FormBuilder.RowEditOption.DELETE_ROW.ordinal());
                getActivity().sendBroadcast(intent);

                TableRowDeleteDialog.this.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a broadcast, so receivers see nothing and the row stays.
                TableRowDeleteDialog.this.dismiss();
            }
        });

        return dialog;
    }

}
