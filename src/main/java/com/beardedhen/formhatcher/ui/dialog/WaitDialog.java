/*
 * Shows a busy dialog with a message and either a rotating image or a static logo, which the user
 * cannot cancel. Every show overload ends in the (String, boolean) one. The two-argument forms set
 * animate to false, and resource ids are turned into strings with the activity's resources. The
 * message and flag travel in the arguments bundle to onCreateDialog. show returns the fragment, so
 * the caller can dismiss it later.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.formsonmobile.lite.custom.R;

/**
 * Defines a dialog to provide the user with feedback when the app is busy
 */
public class WaitDialog extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read in onCreateDialog.
     */
    private static final String MESSAGE_ARG = "com.beardedhen.formhatcher.dialog.ARG_MESSAGE";
    private static final String ANIMATE_ARG = "com.beardedhen.formhatcher.dialog.ARG_ANIMATE";
    private static final String WAIT_TAG = "DIALOG_WAIT";

    /**
     * Needed for the framework to recreate the fragment; state comes only from the arguments.
     */
    public WaitDialog() { }

    /**
     * Presents a wait dialog with a given message
     */
    public static WaitDialog show(FragmentActivity fm, int messageResId) {
        return show(fm, messageResId, false);
    }

    /**
     * Presents a wait dialog with a given message
     */
    public static WaitDialog show(FragmentActivity fm, String message) {
        return show(fm, message, false);
    }

    /**
     * Presents a wait dialog with a given message
     */
    public static WaitDialog show(FragmentActivity fm, int messageResId, boolean animate) {
        // The string is looked up at once, so only the text, not the id, is stored in the
        // arguments.
        Resources res = fm.getResources();
        return show(fm, res.getString(messageResId), animate);
    }

    /**
     * Presents a wait dialog with a given message
     */
    public static WaitDialog show(FragmentActivity fm, String message, boolean animate) {
        WaitDialog waitDialog = newInstance(message, animate);
        FragmentTransaction transaction = fm.getSupportFragmentManager().beginTransaction();
        transaction.add(waitDialog, WAIT_TAG);
        // The commit is scheduled, not run at once, so the returned fragment may not be attached
        // or showing yet.
        transaction.commitAllowingStateLoss();
        // The dialog is not cancellable, so the caller must keep this instance or find it by
        // WAIT_TAG to dismiss it.
        return waitDialog;
    }

    /**
     * Creates a new WaitDialog
     */
    private static WaitDialog newInstance(String message, boolean animate) {

        WaitDialog fragment = new WaitDialog();
        Bundle args = new Bundle();

        args.putString(MESSAGE_ARG, message);
        args.putBoolean(ANIMATE_ARG, animate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.wait_dialog);

        String message = getArguments().getString(MESSAGE_ARG);
        boolean animate = getArguments().getBoolean(ANIMATE_ARG);

        TextView text = (TextView) dialog.findViewById(R.id.wait_dialog_text);
        text.setText(message);

        ImageView image = (ImageView) dialog.findViewById(R.id.wait_dialog_image);

        // When animate is true, the rotation runs on whatever image the layout declares; otherwise
        // the image is set to the static logo and does not move.
        if (animate) {
            Animation rotAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
            image.startAnimation(rotAnimation);
        } else {
            image.setImageResource(R.drawable.wait_logo);
        }

        // Set outside touch/back key disabling
        setCancelable(false);

        return dialog;
    }

}
