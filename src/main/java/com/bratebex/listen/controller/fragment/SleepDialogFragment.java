/*
 * Shows a sleep-timer dialog in which the user picks 15, 30, 45 or 60 minutes from a NumberPicker
 * and reports the choice to a SleepDialogListener. The caller sets the title, message, cancel
 * button and optional theme with init, and may set the listener with setListener. Otherwise
 * onAttach takes the host context as the listener. Both init and setListener must run before the
 * dialog is shown, because onCreateDialog reads these fields when it builds the AlertDialog.
 */
package com.bratebex.listen.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.controller.ListenMainApplication;

public class SleepDialogFragment extends DialogFragment {
    public interface SleepDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, int minutes);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    public ListenMainApplication app;
    /**
     * A null title leaves the dialog without a title; the message is passed to the builder as it
     * is.
     */
    private String title = null;
    private String message = null;
    /**
     * True adds a Cancel button that calls onDialogNegativeClick.
     */
    private boolean cancel = false;
    /**
     * False blocks every way of dismissing the dialog except its buttons; it is applied in
     * onCreateDialog.
     */
    private boolean cancelable = true;
    public SleepDialogListener mListener;
    /**
     * -1 means no theme was given, and the builder then uses the activity's default theme.
     */
    private int themeResourceId = -1;

    /**
     * Shown labels and returned minutes are matched by index, so both arrays must keep the same
     * length and order.
     */
    private static final String[] TIME_STRINGS = {
        "15 mins", "30 mins","45 mins", "60 mins"
    };

    private static final int[] TIME_VALUES = {
        15, 30, 45, 60
    };

    public void init(String _title, String _message, boolean _cancel)
    {
        title = _title;
        message = _message;
        cancel = _cancel;
    }

    public void init(String _title, String _message, boolean _cancel, int _themeResourceId)
    {
        title = _title;
        message = _message;
        cancel = _cancel;
        themeResourceId = _themeResourceId;
    }

    public void setListener(SleepDialogListener _listener) { mListener = _listener; }

    /**
     * Only stores the flag, which onCreateDialog later applies to the created dialog.
     */
    public void setCancelable(boolean _cancelable) { cancelable = _cancelable; }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        if (mListener == null) {
            // Instantiate the SleepDialogListener so we can send events to the host
            try {
                mListener = (SleepDialogListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString() + " must implement SleepDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        app = ListenMainApplication.getInstance();

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        // The picker works in indexes 0 to 3, not minutes; the OK handler turns the index into
        // minutes through TIME_VALUES, so choosing "45 mins" (index 2) sends 45.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(TIME_STRINGS.length-1);
        numberPicker.setDisplayedValues(TIME_STRINGS);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder;
        if (themeResourceId == -1)
            builder = new AlertDialog.Builder(getActivity());
        else
            builder = new AlertDialog.Builder(getActivity(), themeResourceId);

        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message)
               .setPositiveButton(app.getLanguageString("ok"), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                          // Send the positive button event back to the host activity
                          mListener.onDialogPositiveClick(SleepDialogFragment.this, TIME_VALUES[numberPicker.getValue()]);
                   }
               });
        if (cancel) {
            builder.setNegativeButton(app.getLanguageString("cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the negative button event back to the host activity
                    mListener.onDialogNegativeClick(SleepDialogFragment.this);
                }
            });
        }
        builder.setView(numberPicker);


        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        if (!cancelable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // Both branches return true, so every key is consumed, Back included, and no key can
            // dismiss the dialog.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true; // Consume the event
                    }
                    return true; // Consume all other keys too
                }
            });

        }

        return dialog;
    }
}
