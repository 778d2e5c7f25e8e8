/*
 * Shows a message in an AlertDialog. newInstance stores the id, texts and button labels in the
 * fragment's argument Bundle, and onCreateDialog rebuilds the dialog from it. The dialog cannot be
 * cancelled and adds a negative button only when a negative label was given. Each button passes
 * the id and which button was pressed to the host activity through report.
 */
package com.renvolia.framework.controller.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with one or two buttons. The activity showing it hears which button was pressed when
 * it is a MessageDialogListener.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * positive is true for the positive button and false for the negative one; dialogId is the id
     * given to newInstance.
     */
    public interface MessageDialogListener {
        void onMessageDialogClick(int dialogId, boolean positive);
    }

    /**
     * newInstance writes the Bundle with these keys and onCreateDialog reads it back with the same
     * keys.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * negative may be null for a one-button dialog.
     */
    public static MessageDialogFragment newInstance(int dialogId, String title, String message, String positive,
                                                    String negative) {
        // The values go into the arguments rather than fields because Android restores a
        // fragment's arguments when it recreates the fragment.
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // Back presses and outside touches do not close the dialog, so it closes only through a
        // button.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(args.getInt(ARG_ID), true);
                    }
                });
        // A null negative label leaves the dialog with the positive button alone.
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report(args.getInt(ARG_ID), false);
                }
            });
        }
        return builder.create();
    }

    private void report(int dialogId, boolean positive) {
        // If the activity is not a listener, or getActivity() is null after detaching, the click
        // goes unreported, though the dialog still closes.
        if (getActivity() instanceof MessageDialogListener) {
            ((MessageDialogListener) getActivity()).onMessageDialogClick(dialogId, positive);
        }
    }
}
