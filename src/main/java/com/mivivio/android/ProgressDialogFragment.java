/*
 * Dialog fragment whose whole content is a default ProgressBar, shown as a busy spinner.
 * newInstance only builds one, with no arguments.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//the default ProgressBar is an indeterminate spinner
		return new ProgressBar(getActivity());
	}
}
