/*
 * Shows a number picker limited to 1 through maxCopies and, on confirm, passes the picked count to
 * the host activity. onAttach records the activity as the listener only when it implements
 * CloneFormListener. A host without it still gets the dialog, but its confirm button just closes
 * it.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.NumberPicker;

import com.formsonmobile.lite.custom.R;

/**
 * Asks how many copies of the selected form to make, and hands the number to the host activity
 * if it implements CloneFormListener.
 */
public class CloneFormDialogs extends DialogFragment {

    private static final String TAG = "DIALOG_CLONE_FORM";
    /**
     * Upper bound of the picker, so the listener never receives more than 20 or fewer than 1.
     */
    private static final int maxCopies = 20;

    private CloneFormListener listener;

    public static void show(FragmentActivity activity) {
        new CloneFormDialogs().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Left null for any other host, and the confirm handler checks for that before calling
        // back.
        if (activity instanceof CloneFormListener) {
            listener = (CloneFormListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker quantityPicker = new NumberPicker(getActivity());
        quantityPicker.setMinValue(1);
        quantityPicker.setMaxValue(maxCopies);
        // Starts at one copy, so confirming without touching the picker asks for a single clone.
        quantityPicker.setValue(1);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clone_form_quantity_prompt)
                .setView(quantityPicker)
                .setPositiveButton(R.string.clone_form_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a number still being typed into the picker.
                        quantityPicker.clearFocus();
                        if (listener != null) {
                            listener.onCloneConfirmed(quantityPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface CloneFormListener {
        void onCloneConfirmed(int quantity);
    }
}
