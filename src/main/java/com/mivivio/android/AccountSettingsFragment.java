/*
 * Shows the account settings screen and reacts to the results of two background services. When the
 * view is built, it reads the stored user data to set the email status and to show or hide the
 * stored-value, email and password sections, then starts a token authorization.
 * AuthorizeTokenListener either refreshes the views or logs the user out. The wallet button asks
 * for a password and runs LoginService, whose result goes to LoginListener. Both ThreadHandler
 * fields get the activity and resume in onResume, pause in onPause and drop the activity in
 * onDestroy.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.LoginService;
import com.mivivio.services.ThreadHandler;

public class AccountSettingsFragment extends TaggedFragment {
	public static final String TAG = AccountSettingsFragment.class.getSimpleName();
  
	//events
	private ThreadHandler authorizeTokenHandler = new ThreadHandler();
	/**
	 * Its listener is set in onCreateView, while authorizeTokenHandler's is set once in onCreate.
	 */
	private ThreadHandler loginHandler = new ThreadHandler();
	
	//views
	private TextView t_emailVerified;
	/**
	 * Filled in onResume and after a successful authorization, not when the view is built.
	 */
	private TextView t_loggedInAs;

	/**
	 * The host activity must implement this; onAttach enforces it by casting.
	 */
	public interface OnLogoutListener{
		public void onLoggedOut();
	}
	
	protected OnLogoutListener listener;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A failed cast is rethrown with a message naming the activity, so attaching to a
        	// non-implementing activity stops at once.
        	listener = (OnLogoutListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLogoutListener");
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setPageTitle(R.string.account_settings);
		// Set before onCreateView starts the authorization service, so its result always has a
		// receiver.
		authorizeTokenHandler.listener = new AuthorizeTokenListener();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_account_settings, container, false);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_account_settings);
		// Reassigned on each view creation, replacing any earlier LoginListener.
		loginHandler.listener = new LoginListener();
		
		// This snapshot drives the section visibility below and supplies the email and token for
		// the authorization call.
		final UserData userData = StoredData.getInstance(getActivity()).getUserData();
		
		//email verified
		t_emailVerified = (TextView) root.findViewById(R.id.email_verified);
		// Initial text only; AuthorizeTokenListener.threadSuccess sets it again from the data read
		// after authorization.
		if(userData.isEmailVerified()){
			t_emailVerified.setText(R.string.email_verified);
		}else{
			t_emailVerified.setText(R.string.email_pending);
		}
		
		
		//logged in as
		t_loggedInAs = (TextView) root.findViewById(R.id.logged_in_as);

		//manage wallet
		Button b_manageWallet = (Button) root.findViewById(R.id.manage_wallet);
		b_manageWallet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			      final EditText input = new EditText(getActivity());
			      // The text class combined with the password variation masks the typed
			      // characters.
			      input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			      
			      new AlertDialog.Builder(getActivity())
			          .setTitle(R.string.saved_payments)
			          .setMessage(R.string.password)
			          .setView(input)
			          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			                  Editable value = input.getText(); 
									  		UserData userData = StoredData.getInstance(getActivity()).getUserData();
									  		// Logs in again with the stored email and the typed
									  		// password; the result reaches LoginListener through
									  		// loginHandler.
									  		LoginService loginService = new LoginService(getActivity(), loginHandler, 
									  				userData.getEmail(), value.toString());
									  		loginService.execute();			                  
			              }
			          }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			              // Left empty because the dialog closes on any button press without extra
			              // code.
			              public void onClick(DialogInterface dialog, int whichButton) {
			                  //cancel handled by default
			              }
			          })
			          .show();
			}
		});
		
		
		//change email
		View v_changeEmailHeader = root.findViewById(R.id.change_email_header);
		LinearLayout ll_changeEmailLayout = (LinearLayout) root.findViewById(R.id.change_email_layout);
		Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
		
		//change password
		View v_changePasswordHeader = root.findViewById(R.id.change_password_header);
		LinearLayout ll_changePasswordLayout = (LinearLayout) root.findViewById(R.id.change_password_layout);
		Button b_changePassword = (Button) root.findViewById(R.id.change_password);
		
		//View device registration
		Button b_viewRegistration = (Button) root.findViewById(R.id.device_registration);
		
		//stored value
		View v_storedValueHeader = root.findViewById(R.id.stored_value_header);
		LinearLayout ll_storedValueLayout = (LinearLayout) root.findViewById(R.id.stored_value_layout);
		Button b_storedValue = (Button) root.findViewById(R.id.stored_value);
		
		// A resource flag decides the stored-value section, and the header, layout and button are
		// always toggled together.
		if(getResources().getBoolean(R.bool.stored_value)){
			v_storedValueHeader.setVisibility(View.VISIBLE);
			ll_storedValueLayout.setVisibility(View.VISIBLE);
			b_storedValue.setVisibility(View.VISIBLE);
		}else{
			v_storedValueHeader.setVisibility(View.GONE);
			ll_storedValueLayout.setVisibility(View.GONE);
			b_storedValue.setVisibility(View.GONE);
		}
		
		//don't show email/password controls if this is a facebook or google user
		if (userData.isLoggedInFacebook() || userData.isLoggedInGoogle()) {
			// Facebook or Google users get these sections hidden, and their change buttons receive
			// no click listeners.
			v_changeEmailHeader.setVisibility(View.GONE);
			ll_changeEmailLayout.setVisibility(View.GONE);
			v_changePasswordHeader.setVisibility(View.GONE);
			ll_changePasswordLayout.setVisibility(View.GONE);
		}else{
			v_changeEmailHeader.setVisibility(View.VISIBLE);
			ll_changeEmailLayout.setVisibility(View.VISIBLE);
			v_changePasswordHeader.setVisibility(View.VISIBLE);
			ll_changePasswordLayout.setVisibility(View.VISIBLE);
			
			
			b_changeEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the content area and adds the change to the back stack, so Back
					// returns to this screen.
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new ChangeEmailFragment());
					ft.addToBackStack(null);
					ft.commit();				
				}
			});
				
			b_changePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new ChangePasswordFragment());
					ft.addToBackStack(null);
					ft.commit();				
				}
			});
		}
			
			// Set for every user; the stored-value button below gets a listener even when the flag
			// above hides it.
			b_viewRegistration.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), RegistrationManagementActivity.class);
					
		            startActivity(intent);				
				}
			});
			
			b_storedValue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), StoredValueActivity.class);
					
		            startActivity(intent);				
				}
			});

		//authorize the token
	    ((BaseActivity) getActivity()).showProgressDialog();
		// Runs after showProgressDialog; each branch of AuthorizeTokenListener dismisses that
		// dialog. With hideErrors set, a failed authorization goes to threadError, which logs the
		// user out.
		AuthorizeTokenService authorizeService = new AuthorizeTokenService(getActivity(), authorizeTokenHandler, 
				userData.getEmail(), userData.getAuthToken());
		authorizeService.hideErrors(true);
		authorizeService.execute();
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu is cleared before the settings menu is inflated, so items left by another
		// screen are not kept; onPause clears it again.
		Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
		//inflate menu
		toolbar.getMenu().clear();
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = false;
                // Only the logout item is consumed (true); any other item returns false and is not
                // handled here.
                switch (item.getItemId()) {
                case R.id.menu_logout:
                	// The confirm dialog has only a Yes button, so backing out of it leaves the
                	// user logged in.
                	new AlertDialog.Builder(getActivity())
				    .setTitle(getResources().getString(R.string.logout_title))
				    .setMessage(getResources().getString(R.string.logout_msg))
				    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	dialog.dismiss();
				        	logout();
				        }})
				    .show();
					result = true;
	                break;
                default:
	                result = false;
	                break;
				}
			return result;
			}
		});
		toolbar.inflateMenu(R.menu.settings);
		// Each time the fragment becomes visible, both handlers get the current activity and
		// resume.
		authorizeTokenHandler.setActivity(getActivity());
		authorizeTokenHandler.resume();
		loginHandler.setActivity(getActivity());
		loginHandler.resume();
		
		// Read fresh from stored data on every resume, not from the snapshot taken in
		// onCreateView.
		t_loggedInAs.setText(StoredData.getInstance(getActivity()).getUserData().getEmail());
	}

	@Override
	public void onPause() {
		super.onPause();
		Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
		// Removes the logout item so it does not stay on the toolbar for the next screen.
		toolbar.getMenu().clear();
		authorizeTokenHandler.pause();
		loginHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the handlers' activity references once the fragment is gone.
		authorizeTokenHandler.setActivity(null);
		loginHandler.setActivity(null);
	}

	//authorize token success receiver
	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			UserData userData = StoredData.getInstance(getActivity()).getUserData();
			//update views to account for changes
			if(userData.isEmailVerified()){
				t_emailVerified.setText(R.string.email_verified);
			}else{
				t_emailVerified.setText(R.string.email_pending);
			}
			t_loggedInAs.setText(userData.getEmail());
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			// Any authorization error ends the session.
			logout();
		}
	}
	
	private void logout(){
		// An empty UserData replaces the stored one and is committed to persist it before the host
		// is told of the logout.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(getActivity()).commitUserData();
		listener.onLoggedOut();
	}
	
	//login receiver
	private class LoginListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			UserData userData = StoredData.getInstance(getActivity()).getUserData();
			// Opens saved payments only when the stored data says the login took; otherwise
			// success does nothing.
			if(userData.isLoggedIn()){
				Intent intent = new Intent(getActivity(), SavedPaymentsActivity.class);
				
	            startActivity(intent);
			}
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			// An alert appears only when the message carries a non-empty "errorMessage"; a missing
			// Bundle or an empty text fails silently.
			if(message.getData()!=null) {
				String errorMessage = message.getData().getString("errorMessage");
				
				if(!Utilities.isNullOrEmpty(errorMessage)){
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
	}
}
