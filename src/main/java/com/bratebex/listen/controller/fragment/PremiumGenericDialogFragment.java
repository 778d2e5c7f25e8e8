/*
 * Concrete prompt using the generic layout. It inflates the view, fills it through setGenericInfo
 * with white terms text, and listens to RevenueCatManager from view creation until onDestroyView.
 * It also sets an accessibility summary on the root and copies it onto txtAcc.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.RevenueCatManager;

public class PremiumGenericDialogFragment extends PremiumDialogFragment {
	private static final String TAG = PremiumGenericDialogFragment.class.getSimpleName();

	public PremiumGenericDialogFragment() {
		// The base class dereferences app everywhere, so it is set here, before any lifecycle
		// callback runs.
		app = ListenMainApplication.getInstance();

	}

	public static PremiumGenericDialogFragment newInstance() {
		PremiumGenericDialogFragment fragment = new PremiumGenericDialogFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_premium_generic, container, false);

		setGenericInfo(getResources().getColor(R.color.white));

		// From here on, purchase and restore callbacks reach this fragment.
		RevenueCatManager.getInstance().addEventListener(this);

		rootView.setContentDescription(getAccessibilityText(app.getLanguageString("access_premium_generic_info")));

		TextView txt = rootView.findViewById(R.id.txtAcc);
		txt.setContentDescription(rootView.getContentDescription());
		// The summary is shown both as the content description and as the visible text of txtAcc.
		txt.setText(rootView.getContentDescription());

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Paired with the registration in onCreateView, so RevenueCat callbacks stop once the view
		// is gone.
		RevenueCatManager.getInstance().removeEventListener(this);
	}
}
