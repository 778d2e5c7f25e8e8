package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.view.ExpandedBottomSheetDialogFragment;

/**
 * Bottom sheet offering the two orders of the subscriptions list: newest activity and A-Z. All
 * text setters must be called before the view is created, because the texts are only applied in
 * onCreateView.
 */
public class SubscriptionsSortDialogFragment extends ExpandedBottomSheetDialogFragment {
	private View rootView;
	private String titleText = null;
	private String newActivityText = null;
	private String azText = null;
	/**
	 * Must be set before an order is tapped, since each click handler calls it without a null
	 * check.
	 */
	public SubscriptionsSortDialogListener subscriptionsSortDialogListener;

	public interface SubscriptionsSortDialogListener {
		public void onSortClick(Sort sort);
	}

	public void setSubscriptionsSortDialogListener(SubscriptionsSortDialogListener listener) {
		this.subscriptionsSortDialogListener = listener;
	}

	public void setTitle(String title) {
		titleText = title;
	}

	public void setNewActivity(String label) {
		newActivityText = label;
	}

	public void setAZ(String label) {
		azText = label;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_subscriptions_sort, container, false);

		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtTitle.setText(titleText);

		TextView txtNewActivity = (TextView) rootView.findViewById(R.id.txtNewActivity);
		txtNewActivity.setText(newActivityText);
		txtNewActivity.setOnClickListener(onNewActivityButtonListener);

		TextView txtAZ = (TextView) rootView.findViewById(R.id.txtAZ);
		txtAZ.setText(azText);
		txtAZ.setOnClickListener(onAZButtonListener);

		return rootView;
	}

	public View.OnClickListener onNewActivityButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			subscriptionsSortDialogListener.onSortClick(Sort.NEW_ACTIVITY);
		}
	};

	public View.OnClickListener onAZButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			subscriptionsSortDialogListener.onSortClick(Sort.AZ);
		}
	};

}
