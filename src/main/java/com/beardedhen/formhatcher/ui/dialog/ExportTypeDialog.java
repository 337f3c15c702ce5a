/*
 * Shows a dialog listing export destinations as radio rows and reports the picked ExportType to
 * the host activity. show() packs the definitions into the fragment arguments, onCreateDialog
 * reads them back and adds one row per definition (two for prompt-mode ones), and onAttach keeps
 * the activity as listener when it implements ExportTypeSelectedListener. Checking a row passes
 * its type to the listener and dismisses the dialog. If the activity is not a listener, checking a
 * row does nothing and only Cancel closes the dialog.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.export.PromptMode;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.formsonmobile.lite.custom.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog which presents the user with options to select a form export destination
 */
public class ExportTypeDialog extends DialogFragment {

    /**
     * Bundle key under which the definition list is stored in the fragment arguments, which are
     * kept when the fragment is recreated.
     */
    private static final String selectionListArg = "com.beardedhen.formhatcher.dialog.ARG_SELECTION_LIST";
    private static final String messageTag = "DIALOG_MESSAGE";
    /**
     * Set in onAttach only when the host activity implements the interface; while it is null the
     * radio rows do not react.
     */
    private ExportTypeSelectedListener listener;

    /**
     * The list is cast to Serializable in newInstance, so a list type that does not implement
     * Serializable throws ClassCastException there; onCreateDialog later casts it to ArrayList.
     */
    public static void show(FragmentActivity fm, List<ExportDefinition> selection) {
        newInstance(selection).show(fm.getSupportFragmentManager(), messageTag);
    }

    private static ExportTypeDialog newInstance(List<ExportDefinition> selection) {
        ExportTypeDialog fragment = new ExportTypeDialog();
        Bundle args = new Bundle();
        args.putSerializable(selectionListArg, (Serializable) selection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.export_type_selector_dialog);

        // Reads back the list stored by newInstance; the cast assumes an ArrayList was passed to
        // show().
        final ArrayList<ExportDefinition> optionList = (ArrayList<ExportDefinition>) getArguments().getSerializable(selectionListArg);
        final RadioGroup exportTypeGroup = (RadioGroup) dialog.findViewById(R.id.export_type_selector);
        // One wrap-content params object is shared by every row added below.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Context context = dialog.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (ExportDefinition option : optionList) {

            // Options using the prompt mode are listed twice.
            int caseCount = (option.getDropboxMode() == PromptMode.PROMPT) ? 2 : 1;

            for (int c = 0; c < caseCount; c++) {
                // Inflated with the group as parent so layout attributes resolve, but not
                // attached; addView at the end of the loop attaches it.
                ViewGroup inputRow = (ViewGroup) inflater.inflate(R.layout.radio_button_dialog_option, exportTypeGroup, false);

                String optionLabel = context.getResources().getString(option.getExportType().getLabelRes());

                RadioButton radioButton = (RadioButton) inputRow.findViewById(R.id.radio_button);
                TextView radioButtonLabel = (TextView) inputRow.findViewById(R.id.radio_button_label);

                radioButtonLabel.setText(optionLabel);

                // The ExportType rides on the button's tag for the listener to read back, so both
                // rows of a prompt-mode option report the same type.
                radioButton.setTag(option.getExportType());
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecks are ignored; on a check the group is disabled, the tagged type
                        // goes to the listener and the dialog is dismissed.
                        if (isChecked && listener != null) {
                            exportTypeGroup.setEnabled(false);
                            listener.onExportTypeSelected((ExportType) buttonView.getTag());
                            dismiss();
                        }
                    }
                });

                exportTypeGroup.addView(inputRow, layoutParams);
            }
        }

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves listener null.
        if (activity instanceof ExportTypeSelectedListener) {
            listener = (ExportTypeSelectedListener) activity;
        }
    }

    /**
     * To be implemented by any parent container which requires notification of the export type
     */
    public interface ExportTypeSelectedListener {
        public void onExportTypeSelected(ExportType selectedType);
    }
}
