/*
 * Shows a dialog with one radio row per RowEditOption and reports the chosen option by
 * broadcasting an intent that carries the dialog id and the option's ordinal, then dismisses
 * itself. show() builds the fragment through newInstance, which stores the id and the edited flag
 * in the arguments bundle. onCreateDialog copies these into fields that handleOptionSelected reads
 * later, so a selection can only be handled after the dialog is built. An option with a
 * confirmation resource on an edited row first shows a yes/no prompt; any other option broadcasts
 * after a 250 ms delay.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.form.builder.FormBuilder.RowEditOption;
import com.formsonmobile.lite.custom.R;

/**
 * Defines a dialog to show when editing/viewing rows in a FormTable
 */
public class RowOptionsDialog extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateDialog.
     */
    private static final String DIALOG_ID_ARG = "com.beardedhen.formhatcher.dialog.ARG_DIALOG_ID";
    private static final String EDITED_ROW_ARG = "DIALOG_EDITED_ROW";
    private static final String ROW_OPTIONS_TAG = "DIALOG_TABLE_ROW_OPTIONS";

    /**
     * Copied from the arguments in onCreateDialog; when false, no option asks for confirmation,
     * even one that defines a prompt.
     */
    private boolean editedRow;
    /**
     * Sent back in every broadcast so the receiver can tell which dialog made the selection.
     */
    private String dialogId;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * state comes from the arguments bundle.
     */
    public RowOptionsDialog() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * commitAllowingStateLoss lets the transaction commit after the activity has saved its state,
     * but then the dialog may not come back when the activity is restored.
     */
    public static void show(FragmentActivity fm, String dialogId, boolean editedRow) {
        RowOptionsDialog rowOptionsDialog = newInstance(dialogId, editedRow);
        FragmentTransaction transaction = fm.getSupportFragmentManager().beginTransaction();
        transaction.add(rowOptionsDialog, ROW_OPTIONS_TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Creates a new DialogFragment
     */
    private static RowOptionsDialog newInstance(String dialogId, boolean editedRow) {

        RowOptionsDialog fragment = new RowOptionsDialog();
        Bundle args = new Bundle();

        // Arguments survive the framework recreating the fragment, unlike constructor parameters
        // or fields set from outside.
        args.putString(DIALOG_ID_ARG, dialogId);
        args.putBoolean(EDITED_ROW_ARG, editedRow);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.form_table_row_options_dialog);

        dialogId = getArguments().getString(DIALOG_ID_ARG);
        editedRow = getArguments().getBoolean(EDITED_ROW_ARG);

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.action_list);
        // One params instance is shared by every option row added to the group.
        RadioGroup.LayoutParams params =
                new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );

        Activity act = getActivity();
        LayoutInflater inflater =
                (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows follow the enum's declaration order, and the broadcast sends the ordinal, so
        // reordering the constants changes the values receivers get.
        for (RowEditOption rowEditOption : RowEditOption.values()) {

            // Inflated with a null parent, so the root's XML layout params are dropped; addView
            // supplies params instead.
            final ViewGroup button = (ViewGroup) inflater.inflate(R.layout.option_button, null);
            TextView label = (TextView) button.findViewById(R.id.option_label);
            final RadioButton radioButton = (RadioButton) button.findViewById(R.id.radio_button);

            // Set the label
            label.setText(act.getResources().getString(rowEditOption.getLabelResId()));
            // Set the tag to marry this option to its corresponding radiobutton
            radioButton.setTag(rowEditOption);

            // Clicking anywhere on the option toggles its radio button
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking fires the change listener below and starts the selection; tapping
                    // an already checked row unchecks it, which sends nothing.
                    radioButton.setChecked(!radioButton.isChecked());
                }
            });

            // Possible selection made
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking also calls this listener, for example when the no button resets
                    // the radio, and is ignored here.
                    if (isChecked) {
                        handleOptionSelected(dialog, radioButton);
                    }
                }
            });

            // Add the button to the container
            radioGroup.addView(button, params);

        }

        // Dialog needs to be cancelled via back key
        setCancelable(true);

        return dialog;
    }

    /**
     * Handle a new option selection
     */
    private void handleOptionSelected(final Dialog dialog, final RadioButton radioButton) {
        final ViewGroup confirmationContainer =
                (ViewGroup) dialog.findViewById(R.id.confirmation_container);
        // The tag was set to the option when the row was built in onCreateDialog.
        final RowEditOption option = (RowEditOption) radioButton.getTag();

        // For example, with editedRow false every option takes the delayed branch, whatever its
        // confirmation resource.
        if (option.getConfirmRedId() != null && editedRow) {
            // Confirmation needed
            TextView message = (TextView) dialog.findViewById(R.id.confirmation_prompt);
            final Button yesButton = (Button) dialog.findViewById(R.id.yes_button);
            final Button noButton = (Button) dialog.findViewById(R.id.no_button);
            final RadioGroup optionList = (RadioGroup) dialog.findViewById(R.id.action_list);

            confirmationContainer.setVisibility(View.VISIBLE);
            message.setText(option.getConfirmRedId());
            // The no button's handler turns this back on and hides the prompt again.
            optionList.setEnabled(false);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Receivers match this exact action string and these extra keys, which the
                    // delayed branch repeats word for word.
                    Intent event =
                            new Intent("com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED");
                    event.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID", dialogId);
                    event.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED", option.ordinal());
                    getActivity().sendBroadcast(event);
                    // The broadcast goes out before dismissal because getActivity() is used to send it,
                    // and the activity should still be attached at that point.
                    dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking lets the same option be picked again, which shows the prompt once
                    // more.
                    optionList.setEnabled(true);
                    radioButton.setChecked(false);
                    confirmationContainer.setVisibility(View.GONE);
                }
            });
        } else {
            // No confirmation needed
            confirmationContainer.postDelayed(new Runnable() {
                // The 250 ms delay keeps the checked radio visible briefly before the broadcast
                // and dismissal.
                @Override
                public void run() {
                    // Back, or an earlier option's run, may have dismissed the dialog meanwhile.
                    if (!isAdded()) {
                        return;
                    }
                    Intent event =
                            new Intent("com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED");
                    event.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID", dialogId);
                    event.putExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED", option.ordinal());
                    getActivity().sendBroadcast(event);
                    dismiss();
                }
            }, 250);
        }
    }

}
