/*
 * Lets the user change the account email: a button click with both the password and the new email
 * non-empty shows the activity's progress dialog and runs ChangeEmailService with the stored
 * account id. Results come back through a ThreadHandler whose listener is set in onCreate; the
 * fragment gives it the current activity and resumes it in onResume, pauses it in onPause and
 * clears the activity in onDestroy. On success the dialog is dismissed, the fragment removes
 * itself, the back stack is popped and a toast is shown. On failure an alert shows the service's
 * error message or a default one.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ChangeEmailService;
import com.mivivio.services.ThreadHandler;

public class ChangeEmailFragment extends TaggedFragment {

	//events
	private ThreadHandler changeEmailHandler = new ThreadHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is set before the view exists, so it is in place before the button can
		// start the service.
		changeEmailHandler.listener = new ChangeEmailListener();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_change_email, container, false);
	    ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_change_email);
	    
	    final EditText e_password = (EditText) root.findViewById(R.id.password_edit);
	    final EditText e_newEmail = (EditText) root.findViewById(R.id.new_email_edit);
	    
	    Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
	    
	    b_changeEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String password = e_password.getText().toString();
				String newEmail = e_newEmail.getText().toString();
				
				// If either field is empty the click is ignored silently, with no message.
				if(!Utilities.isNullOrEmpty(password) && !Utilities.isNullOrEmpty(newEmail)){
					((BaseActivity) getActivity()).showProgressDialog();
					// The account id comes from the stored user data, not from the form.
					ChangeEmailService changeService = new ChangeEmailService(getActivity(), changeEmailHandler, 
							StoredData.getInstance(getActivity()).getUserData().getAccountId(), password, newEmail);
					
					changeService.execute();	
				}
			}
		});
		
	    return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is set before resume() is called, so the handler has it as soon as it
		// resumes delivering results.
		changeEmailHandler.setActivity(getActivity());
		changeEmailHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		changeEmailHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the activity on destroy keeps the handler from holding on to an activity that
		// is gone.
		changeEmailHandler.setActivity(null);
	}

	//change email receiver
	private class ChangeEmailListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    // Removes this fragment and pops the back stack, returning the user to the previous
		    // screen before the toast appears.
		    ft.remove(ChangeEmailFragment.this);
		  	ft.commit();
		  	getActivity().getSupportFragmentManager().popBackStack();
		  	
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.change_email_success), Toast.LENGTH_SHORT);						
			toast.show();
		}

		@Override
		public void threadError(Message message) {
			// The message data may be missing or may lack an "errorMessage" entry; both cases fall
			// back to the default text.
			String errorMessage = "";
					
			if(message.getData()!=null) {
				errorMessage = message.getData().getString("errorMessage");
			}
				
			if(Utilities.isNullOrEmpty(errorMessage)){
				errorMessage = "Email change failed."; //default
			}
			((BaseActivity) getActivity()).dismissProgressDialog();
	        // The progress dialog is dismissed first, so only the alert remains on screen.
	        new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.change_email_error)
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
