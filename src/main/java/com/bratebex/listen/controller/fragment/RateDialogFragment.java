/*
 * Shows a rating prompt as a bottom sheet, with a title, a message and three choices: yes, no and
 * later. The caller sets each text and the listener on a new instance before the sheet is shown.
 * onCreateView reads the text fields once when the view is inflated, so setter calls made after
 * that do not reach the view. Each choice dismisses the sheet first and then reports the tap to
 * the listener.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RateDialogFragment extends BottomSheetDialogFragment {
	private View rootView;
	/**
	 * All texts start null, which leaves the matching TextView empty if its setter is never
	 * called.
	 */
	private String titleText = null;
	private String messageText = null;
	private String yesText = null;
	private String noText = null;
	private String laterText = null;
	/**
	 * Must be set before any button is tapped, since each click handler calls it directly.
	 */
	public RateDialogListener rateDialogListener;
	
	public interface RateDialogListener {
		public void onRateYesClick();
		public void onRateNoClick();
		public void onRateLaterClick();
	}
	
	public static RateDialogFragment newInstance() {
		RateDialogFragment f = new RateDialogFragment();
		return f;
	}

	public void setRateDialogListener(RateDialogListener listener) {
		this.rateDialogListener = listener;
	}
	
	public void setRateTitle(String title) {
		titleText = title;
	}
	
	public void setRateMessage(String message) {
		messageText = message;
	}
	
	public void setRateYes(String message) {
		yesText = message;
	}
	
	public void setRateNo(String message) {
		noText = message;
	}
	
	public void setRateLater(String message) {
		laterText = message;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rate, container, false);
		
		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtTitle.setText(titleText);
		
		TextView txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
		txtMessage.setText(messageText);
		
		TextView txtYes = (TextView) rootView.findViewById(R.id.txtYes);
		txtYes.setText(yesText);
		txtYes.setOnClickListener(onYesButtonListener);
		
		TextView txtNo = (TextView) rootView.findViewById(R.id.txtNo);
		txtNo.setText(noText);
		txtNo.setOnClickListener(onNoButtonListener);
		
		TextView txtLater = (TextView) rootView.findViewById(R.id.txtLater);
		txtLater.setText(laterText);
		txtLater.setOnClickListener(onLaterButtonListener);
		
		
		return rootView;
	}
	
	/**
	 * The click handlers are fields created with the fragment, so onCreateView can attach them;
	 * each one dismisses the sheet and then calls its own listener method.
	 */
	public View.OnClickListener onYesButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			rateDialogListener.onRateYesClick();
		}
	};
	
	public View.OnClickListener onNoButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			rateDialogListener.onRateNoClick();
		}
	};
	
	public View.OnClickListener onLaterButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			rateDialogListener.onRateLaterClick();
		}
	};
	
}
