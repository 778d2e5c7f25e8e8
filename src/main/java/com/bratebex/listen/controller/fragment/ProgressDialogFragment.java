/*
 * Wraps an indeterminate, non-cancelable ProgressDialog in a DialogFragment. The message can be
 * set through init before the dialog is shown, or changed later through updateMessage. The back
 * key never closes the dialog by itself: it is consumed and reported to an optional listener,
 * which decides what cancelling means.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Default text, used when init is not called before the dialog is created.
	 */
	private String message = "Loading...";
	private ProgressDialog dialog;
	private ProgressDialogListener mListener;
	
	public interface ProgressDialogListener {
		public void onCancel(DialogFragment dialog);
	}
	
	public static ProgressDialogFragment newInstance() {
		ProgressDialogFragment f = new ProgressDialogFragment();
		return f;
	}
	
	public void init(String message) {
		this.message = message;
	}
	
	public void setListener(ProgressDialogListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Before onCreateDialog runs, the dialog is null, so only the field changes and the new text
	 * is applied when the dialog is built.
	 */
	public void updateMessage(String message) {
		this.message = message;
		if(dialog != null) {
			dialog.setMessage(message);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// back key cancels through the listener instead of closing the dialog
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					// Both the down and up events of the back key are consumed, but the listener
					// is told only on ACTION_UP, so one press gives one onCancel call; with no
					// listener the key does nothing.
					if(mListener != null && event.getAction() == KeyEvent.ACTION_UP) {
						mListener.onCancel(ProgressDialogFragment.this);
					}
					return true;
				}
				return false;
			}
		};
		
		dialog.setOnKeyListener(keyListener);
		
		return dialog;
	}
}
