/*
 * Shows a titled block of report text that the user closes with its OK button. show builds the
 * fragment through newInstance, which stores the title resource and the text in arguments.
 * onCreateDialog reads them back into the report layout.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.formsonmobile.lite.custom.R;

public class ReportDialog extends DialogFragment {

    private static final String TAG = "DIALOG_REPORT";

    private static final String ARG_MESSAGE_RES = "com.beardedhen.formhatcher.ARG_MESSAGE_RES";
    private static final String ARG_REPORT_TEXT = "com.beardedhen.formhatcher.ARG_REPORT_TEXT";

    public static void show (FragmentActivity activity, int messageRes, String reportText) {
        // Uses DialogFragment.show, which commits normally rather than allowing state loss.
        // Calling it after the activity has saved its state therefore throws
        // IllegalStateException.
        ReportDialog.newInstance(messageRes, reportText).show(activity.getSupportFragmentManager(), TAG);
    }

    public static ReportDialog newInstance (int messageRes, String reportText) {
        ReportDialog fragment = new ReportDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RES, messageRes);
        args.putString(ARG_REPORT_TEXT, reportText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.report_dialog);
        dialog.setCancelable(false);

        TextView messageTitle = (TextView) dialog.findViewById(R.id.message_title);
        TextView reportText = (TextView) dialog.findViewById(R.id.report_text);

        // getInt returns 0 when the key is missing, so callers must always supply a real string
        // resource id.
        messageTitle.setText(getArguments().getInt(ARG_MESSAGE_RES));
        reportText.setText(getArguments().getString(ARG_REPORT_TEXT));

        Button okButton = (Button) dialog.findViewById(R.id.report_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing is the only action; no result is sent back to the caller.
                ReportDialog.this.dismiss();
            }
        });
        return dialog;
    }
}
