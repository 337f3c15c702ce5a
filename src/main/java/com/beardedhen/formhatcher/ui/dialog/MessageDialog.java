/*
 * Shows a modal message with up to two buttons and reports which button was pressed. The static
 * show overloads build the fragment through newInstance, which packs the dialog id, the message (a
 * resource or a string) and the button labels into arguments. show then adds the fragment with
 * commitAllowingStateLoss. onCreateDialog reads the arguments back, prefers a non-empty string
 * message over the resource, hides any button without a label, and centres a lone button. A click
 * first notifies the attached activity if it implements MessageListener, then broadcasts the
 * result when an id was given, then dismisses.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.formsonmobile.lite.custom.R;

public class MessageDialog extends DialogFragment {

    /**
     * Fragment tag used by every show overload when adding the dialog.
     */
    private static final String TAG = "DIALOG_MESSAGE";

    private static final String ARG_MESSAGE_RES = "com.beardedhen.formhatcher.dialog.ARG_MESSAGE_RES";
    private static final String ARG_MESSAGE_STRING = "com.beardedhen.formhatcher.dialog.ARG_MESSAGE_STRING";
    private static final String ARG_POSITIVE_BUTTON_RES = "com.beardedhen.formhatcher.dialog.ARG_POSITIVE_BUTTON_RES";
    private static final String ARG_NEGATIVE_BUTTON_RES = "com.beardedhen.formhatcher.dialog.ARG_NEGATIVE_BUTTON_RES";
    private static final String ARG_DIALOG_ID = "com.beardedhen.formhatcher.dialog.ARG_DIALOG_ID";
    /**
     * Sentinel passed as the getInt default, so a missing key and a stored value of 0 both count
     * as "no resource".
     */
    private static final int NO_RES = 0;

    /**
     * Set only in onAttach, and only when the activity implements MessageListener; while null,
     * clicks are reported through the broadcast alone.
     */
    private MessageListener listener;
    private String dialogId;
    /**
     * Set directly on the new instance by show before the commit, not kept in the arguments, and
     * applied through setCancelable in onCreateDialog.
     */
    private boolean cancelable = false;

    public interface MessageListener {

        /**
         * Callback for when the positive button is clicked.
         * @param dialogId the id used to distinguish the event
         */
        void onPositiveClick(String dialogId);

        /**
         * Callback for when the negative button is clicked.
         * @param dialogId the id used to distinguish the event
         */
        void onNegativeClick(String dialogId);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The instanceof check lets activities that do not implement the interface still show the
        // dialog.
        if (activity instanceof MessageListener) {
            listener = (MessageListener) activity;
        }
    }

    /**
     * Displays a dialog containing a message and at least an 'ok' button
     * @param activity the activity to inflate the dialog into
     * @param messageRes the message to display
     * @param positiveButtonRes the button to display
     */
    public static void show (FragmentActivity activity, int messageRes, int positiveButtonRes) {
        // Passes no id, so clicks send no broadcast; the single positive button is centred, and
        // the dialog is not cancelable.
        show(activity, null, messageRes, positiveButtonRes, null, false);
    }

    /**
     * With an id, a click on the single button also broadcasts a result with the success flag set
     * to true.
     */
    public static void show (FragmentActivity activity, String dialogId, int messageRes, int positiveButtonRes) {
        show(activity, dialogId, messageRes, positiveButtonRes, null, false);
    }

    /**
     * Either label may be null to leave that button out; passing both as null shows no buttons at
     * all.
     */
    public static void show (FragmentActivity activity, String dialogId, int messageRes, Integer positiveButtonRes, Integer negativeButtonRes) {
        show(activity, dialogId, messageRes, positiveButtonRes, negativeButtonRes, false);
    }

    /**
     * Common path for resource messages; the other resource overloads delegate here.
     */
    public static void show (FragmentActivity activity, String dialogId, int messageRes, Integer positiveButtonRes,Integer negativeButtonRes, boolean cancelable) {

        MessageDialog df = MessageDialog.newInstance(dialogId, messageRes, null, positiveButtonRes, negativeButtonRes);
        df.cancelable = cancelable;
        FragmentTransaction fragmentTransaction =
                activity.getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(df, TAG);
        // commitAllowingStateLoss lets the dialog be shown even after the activity has saved its
        // state, instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * String-message variant; it always builds a non-cancelable dialog and passes a null
     * messageRes, so only the string key is set.
     */
    public static void show (FragmentActivity activity, String dialogId, String message, Integer positiveButtonRes,Integer negativeButtonRes) {

        MessageDialog df = MessageDialog.newInstance(dialogId, null, message, positiveButtonRes, negativeButtonRes);
        df.cancelable = false;
        FragmentTransaction fragmentTransaction =
                activity.getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(df, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Leaves out any Integer argument that is null, so onCreateDialog later reads that key as
     * NO_RES.
     */
    private static MessageDialog newInstance (
            String dialogId, Integer messageRes, String message, Integer positiveButtonRes, Integer negativeButtonRes) {

        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        // Stored even when null; getArguments().getString then returns null and the broadcast is
        // skipped.
        args.putString(ARG_DIALOG_ID, dialogId);
        if (messageRes != null) {
            args.putInt(ARG_MESSAGE_RES, messageRes);
        }
        // A null or empty string here makes onCreateDialog fall back to the resource message.
        args.putString(ARG_MESSAGE_STRING, message);
        if (positiveButtonRes != null) {
            args.putInt(ARG_POSITIVE_BUTTON_RES, positiveButtonRes);
        }
        if (negativeButtonRes != null) {
            args.putInt(ARG_NEGATIVE_BUTTON_RES, negativeButtonRes);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.message_dialog);

        // Kept in a field because the click listeners below read it after onCreateDialog returns.
        dialogId = getArguments().getString(ARG_DIALOG_ID);
        TextView messageTitle = (TextView) dialog.findViewById(R.id.message_title);
        String message = getArguments().getString(ARG_MESSAGE_STRING);
        // TextUtils.isEmpty covers both null and "". When neither message is present, the title
        // keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(message)) {
            messageTitle.setText(message);
        } else if (getArguments().getInt(ARG_MESSAGE_RES, NO_RES) != NO_RES) {
            messageTitle.setText(getArguments().getInt(ARG_MESSAGE_RES));
        }
        // Sets cancelability on the fragment, so it governs back presses and taps outside the
        // dialog.
        setCancelable(cancelable);

        Button positiveButton = (Button) dialog.findViewById(R.id.message_positive_button);
        Button negativeButton = (Button) dialog.findViewById(R.id.message_negative_button);

        // Each label becomes null when its key is absent or 0. Example: show(activity, "x",
        // R.string.m, R.string.ok, null) gives a positive label and a null negative one.
        Integer positiveButtonRes = (getArguments().getInt(ARG_POSITIVE_BUTTON_RES, NO_RES) != NO_RES) ? getArguments().getInt(ARG_POSITIVE_BUTTON_RES) : null;
        Integer negativeButtonRes = (getArguments().getInt(ARG_NEGATIVE_BUTTON_RES, NO_RES) != NO_RES) ? getArguments().getInt(ARG_NEGATIVE_BUTTON_RES) : null;

        if (positiveButtonRes != null) {
            // A lone button loses its weighted width and is centred; with two buttons the layout's
            // own sizing is kept.
            if (negativeButtonRes == null) {
                styleButton(positiveButton);
            }
            positiveButton.setText(positiveButtonRes);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before the broadcast, and the dialog is dismissed
                    // only after both.
                    if (listener != null) {
                        listener.onPositiveClick(dialogId);
                    }
                    if (dialogId != null) {
                        Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED");
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID", dialogId);
                        // true marks the positive button; the negative path sends false under the
                        // same action and extras.
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", true);
                        getActivity().sendBroadcast(intent);
                    }

                    MessageDialog.this.dismiss();
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space beside the other
            // one.
            positiveButton.setVisibility(View.GONE);
        }

        if (negativeButtonRes != null) {
            if (positiveButtonRes == null) {
                styleButton(negativeButton);
            }
            negativeButton.setText(negativeButtonRes);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNegativeClick(dialogId);
                    }
                    if (dialogId != null) {
                        Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED");
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID", dialogId);
                        // false tells receivers that the negative button was chosen.
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", false);
                        getActivity().sendBroadcast(intent);
                    }

                    MessageDialog.this.dismiss();
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Casts to LinearLayout.LayoutParams, so the button's parent in the layout must be a
     * LinearLayout. The button changes from a weighted share of the row to wrap_content and is
     * centred horizontally.
     */
    private void styleButton (Button button) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 0;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    }

}
