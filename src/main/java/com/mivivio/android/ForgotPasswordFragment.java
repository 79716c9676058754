/*
 * Screen where the user asks for a password reset by email. The button starts a
 * ForgotPasswordService with the typed address and this fragment's ThreadHandler, and shows the
 * host's progress dialog meanwhile. The service's outcome reaches ForgotPasswordListener through
 * the handler; the listener dismisses the progress dialog and shows either the sent notice or an
 * error dialog. The handler follows the fragment's lifecycle: it gets the activity and is resumed
 * in onResume, is paused in onPause and loses the activity in onDestroy.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ForgotPasswordService;
import com.mivivio.services.ThreadHandler;

public class ForgotPasswordFragment extends TaggedFragment {

	public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

	//events
	private ThreadHandler forgotPasswordHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is attached in onCreate, which runs before onCreateView, so it is in place
		// before the button can start a request.
		forgotPasswordHandler.listener = new ForgotPasswordListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		((BaseActivity) getActivity()).setPageTitle(R.string.forgot_password_title);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_login);

		final EditText e_email = (EditText) root.findViewById(R.id.email_edit);

		Button b_sendReset = (Button) root.findViewById(R.id.send_reset);

		b_sendReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = e_email.getText().toString();

				// A null or empty field does nothing: no progress dialog, no request and no
				// message to the user.
				if(!Utilities.isNullOrEmpty(email)){
					((BaseActivity) getActivity()).showProgressDialog();
					ForgotPasswordService forgotService = new ForgotPasswordService(getActivity(), forgotPasswordHandler, email);

					forgotService.execute();
				}
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		forgotPasswordHandler.setActivity(getActivity());
		forgotPasswordHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		forgotPasswordHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		forgotPasswordHandler.setActivity(null);
	}

	//forgot password receiver
	private class ForgotPasswordListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.forgot_password_title)
			.setMessage(R.string.forgot_password_sent)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}

		@Override
		public void threadError(Message message) {
			String errorMessage = "";

			if(message.getData()!=null) {
				// The service's reason is shown when it gave one; a missing or empty reason falls
				// back to the generic error text below.
				errorMessage = message.getData().getString("errorMessage");
			}

			if(Utilities.isNullOrEmpty(errorMessage)){
				errorMessage = getResources().getString(R.string.generic_error_msg); //default
			}
			((BaseActivity) getActivity()).dismissProgressDialog();
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.generic_error_title)
			.setMessage(errorMessage)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}
	}

}
