/*
 * Opens a Material bottom sheet dialog fully expanded. Its state can only be set once the dialog
 * is showing, so the show listener sets it. Because the collapsed state is skipped, dragging the
 * sheet down hides it instead of leaving it at the peek height.
 */
package com.bratebex.listen.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that opens fully expanded and closes straight away when dragged down, instead of
 * stopping at the collapsed (peek) height.
 */
public class ExpandedBottomSheetDialogFragment extends BottomSheetDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The listener runs each time the dialog is shown, so the sheet is expanded again on every
        // show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                BottomSheetBehavior<?> behavior = dialog.getBehavior();
                // Has to be set together with the expanded state; without it a downward drag
                // settles at the collapsed height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }
}
