/*
 * Runs the login and registration screen inside a BaseActivity host. One form serves both modes,
 * and setViewMode switches between them. The current mode is read back from the submit button's
 * label and saved under the "modeLogin" flag in the "MiviVio" shared preferences. Submitting
 * starts LoginService or RegisterAccountService, each with its own ThreadHandler. The handlers'
 * listeners close the progress dialog and then either notify the host through OnLoginListener or
 * show the error. The handlers are bound to the activity in onResume, paused in onPause and
 * unbound in onDestroy. A nested dialog fragment lists Google accounts and passes the chosen
 * account to a listener.
 */
package com.mivivio.android;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.LoginService;
import com.mivivio.services.RegisterAccountService;
import com.mivivio.services.ThreadHandler;

public class LoginFragment extends TaggedFragment {

	public static final String TAG = LoginFragment.class.getSimpleName();
	
	/**
	 * Each service reports to its own handler so that login and registration outcomes reach
	 * different listeners. The listeners are attached in onCreate, before the submit button
	 * exists.
	 */
	private ThreadHandler loginHandler = new ThreadHandler();
	private ThreadHandler registerHandler = new ThreadHandler();
		
	private boolean isFacebookLogin;
	
	private EditText e_email;
	private EditText e_password;
	private EditText e_confirmPassword;

	private EditText e_firstName;
	private EditText e_lastName;
	
	private TableLayout tb_confirmPasswordTable;
	private TableLayout tb_nameTable;
	
	private TextView t_loginOrRegister;
    
	private Button b_loginOrRegister;	
	
	private LinearLayout l_forgotPasswordLayout;
	private LinearLayout l_registerLayout;

	private View v_registerSeparator;
	
	/**
	 * Set in onAttach to the host activity. Both thread listeners call onLoggedIn on success.
	 */
	protected OnLoginListener listener;
	
	public static interface OnLoginListener {
		public void onLoggedIn();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement the interface fails here, when the fragment is
			// attached. It does not fail later on the first successful login.
			listener = (OnLoginListener) activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException(
					activity.toString() + " must implement OnLoginListener");
		}
	}
	
	public boolean isFacebookLogin() {
		return isFacebookLogin;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setPageTitle(R.string.login_or_register);
		loginHandler.listener = new LoginListener();
		registerHandler.listener = new RegisterListener();
		SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		// Resets the saved mode to login on every onCreate, so a fresh fragment always opens in
		// login mode. This runs before onCreateView reads the flag at the end of view setup.
		sp.edit().putBoolean("modeLogin", true).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login, container, false);
		
		//Set the help layout for this fragment
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_login);		

		// If a user is already logged in, the fragment removes itself and pops the back stack. The
		// rest of onCreateView still runs, so the views are built and returned anyway.
		if (StoredData.getInstance(getActivity()).getUserData().isLoggedIn()) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		e_email = (EditText) root.findViewById(R.id.email_edit);
		e_password = (EditText) root.findViewById(R.id.password_edit);
		e_confirmPassword = (EditText) root.findViewById(R.id.confirm_password_edit);
		e_firstName = (EditText) root.findViewById(R.id.first_name_edit);
		e_lastName = (EditText) root.findViewById(R.id.last_name_edit);
		tb_confirmPasswordTable = (TableLayout) root.findViewById(R.id.confirm_password_table);
		tb_confirmPasswordTable.setVisibility(View.GONE);
		tb_nameTable = (TableLayout) root.findViewById(R.id.name_table);
		tb_nameTable.setVisibility(View.GONE);
        b_loginOrRegister = (Button) root.findViewById(R.id.login_or_register);
        b_loginOrRegister.setText(getResources().getString(R.string.login));
        b_loginOrRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = e_email.getText().toString();
				String password = e_password.getText().toString();
				String confirmPassword = e_confirmPassword.getText().toString();
				
				// The button label is the mode marker that setViewMode keeps in sync. For example,
				// a label equal to the register string sends the click to the registration branch.
				if (b_loginOrRegister.getText().toString().equals(getResources().getString(R.string.login))) {
					// If email or password is empty, the click starts no request and shows no
					// message. The preference below is still written.
					if (!Utilities.isNullOrEmpty(email) && !Utilities.isNullOrEmpty(password)) {
						((BaseActivity) getActivity()).showProgressDialog();
						LoginService loginService = new LoginService(getActivity(), loginHandler, email, password);
						loginService.execute();
					}
				} else {
					// Registration needs email and both password fields to be non-empty. The first
					// and last names are passed as typed, even when empty.
					if (!Utilities.isNullOrEmpty(email) && !Utilities.isNullOrEmpty(password) && !Utilities.isNullOrEmpty(confirmPassword)) {
						// Matching passwords start the request. A mismatch only shows an alert,
						// and nothing is sent.
						if (password.equals(confirmPassword)) {
							((BaseActivity) getActivity()).showProgressDialog();
							String firstName = e_firstName.getText().toString();
							String lastName = e_lastName.getText().toString();
							RegisterAccountService registerService = new RegisterAccountService(getActivity(), registerHandler, email, password, firstName, lastName);
							registerService.execute();
						} else {  
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.password_error_title)
						    .setMessage(R.string.password_error_msg)
						    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) { 
						        	dialog.dismiss();
						        }
						     })
						     .show();
						}
					}
				}
				// This handler never changes the button label, so this write simply stores the
				// mode that is already shown.
				SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
				sp.edit().putBoolean("modeLogin", b_loginOrRegister.getText().toString().equals(getResources().getString(R.string.login))).commit();
			}
        });
        l_forgotPasswordLayout = (LinearLayout) root.findViewById(R.id.forgot_password_layout);
        l_forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = StoredData.getInstance(getActivity()).getUserData().getEmail();
				if (Utilities.isNullOrEmpty(email)) {
				}
				// Replaces the whole content area with the forgot-password screen. Adding the
				// transaction to the back stack lets Back return to this form.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_content, new ForgotPasswordFragment(), ForgotPasswordFragment.TAG);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
        t_loginOrRegister = ((TextView) root.findViewById(R.id.login_or_register_text));
        t_loginOrRegister.setText(getResources().getString(R.string.create_account));
        
        l_registerLayout = (LinearLayout) root.findViewById(R.id.register_msg_layout);
        
        v_registerSeparator = root.findViewById(R.id.register_msg_separator);
        
        LinearLayout l_textLayout = (LinearLayout) root.findViewById(R.id.text_layout);
       		
        l_textLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the mode. While the link reads create_account (login mode), a tap
				// switches to register mode. Otherwise the link reads login, and a tap switches
				// back to login mode.
				boolean modeLogin = false;
				if (t_loginOrRegister.getText().toString().equals(getResources().getString(R.string.create_account))) {
					modeLogin = false;
				} else {
					modeLogin = true;
				}
				setViewMode(modeLogin);
				SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
				sp.edit().putBoolean("modeLogin", modeLogin).commit();
			}
		});
        // Applies the saved mode, defaulting to login. When the view is rebuilt after popping back
        // from the forgot-password screen, onCreate does not run again, so the last toggled mode
        // is restored.
        setViewMode(getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE).getBoolean("modeLogin", true));
        return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds both handlers to the current activity each time the fragment becomes visible,
		// because the activity instance can change between pauses.
		loginHandler.setActivity(getActivity());
		loginHandler.resume();
		registerHandler.setActivity(getActivity());
		registerHandler.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		loginHandler.pause();
		registerHandler.pause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the handlers' activity references once the fragment is destroyed.
		loginHandler.setActivity(null);
		registerHandler.setActivity(null);
	}
	
	/**
	 * True shows only email and password plus the forgot-password link. False also shows the
	 * confirm-password and name tables and the register message. The button and link labels swap,
	 * and the setViewMode callers rely on those labels to tell the mode.
	 */
	private void setViewMode (boolean modeLogin) {
		if (modeLogin) {
			tb_confirmPasswordTable.setVisibility(View.GONE);
			tb_nameTable.setVisibility(View.GONE);
			b_loginOrRegister.setText(getResources().getString(R.string.login));
			t_loginOrRegister.setText(getResources().getString(R.string.create_account));
			l_forgotPasswordLayout.setVisibility(View.VISIBLE);
			l_registerLayout.setVisibility(View.GONE);
			v_registerSeparator.setVisibility(View.GONE);
			// In login mode the password is the last field, so the keyboard action finishes input.
			// In register mode the action moves on to the next field instead.
			e_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			tb_confirmPasswordTable.setVisibility(View.VISIBLE);
			tb_nameTable.setVisibility(View.VISIBLE);
			b_loginOrRegister.setText(getResources().getString(R.string.register));
			t_loginOrRegister.setText(getResources().getString(R.string.login));
			l_forgotPasswordLayout.setVisibility(View.GONE);
			l_registerLayout.setVisibility(View.VISIBLE);
			v_registerSeparator.setVisibility(View.VISIBLE);
			e_password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
	}
	
	/**
	 * On success the host is told first and the progress dialog is dismissed afterwards. On error
	 * the dialog is dismissed, and an alert appears only if the message bundle carries a non-empty
	 * "errorMessage". Otherwise the failure passes without any visible message.
	 */
	private class LoginListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			listener.onLoggedIn();
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			
			Bundle data = message.getData();
			if (data != null) {
				String errorMessage = data.getString("errorMessage");
				if (!Utilities.isNullOrEmpty(errorMessage)) {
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
	
	/**
	 * Handles registration results the same way as login. A successful registration also counts as
	 * logged in, so the host gets onLoggedIn.
	 */
	private class RegisterListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			listener.onLoggedIn();
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			
			Bundle data = message.getData();
			if (data != null) {
				String errorMessage = data.getString("errorMessage");
				if (!Utilities.isNullOrEmpty(errorMessage)) {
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
	
	/**
	 * newInstance keeps the listener and account array in static fields rather than in arguments.
	 * Those fields are shared by every instance, and each call replaces the values from the
	 * previous one.
	 */
	public static class GoogleAccountDialogFragment extends DialogFragment {
	    
	    private static OnAccountSelectedListener listener;
	    private static Account[] accounts;
	    private Dialog dialog;

	    public static interface OnAccountSelectedListener {
	        public void onAccountSelected(Account account);
	    }
	    
	    public static GoogleAccountDialogFragment newInstance(OnAccountSelectedListener l, Account[] googleAccounts) {
	        listener = l;
	        accounts = googleAccounts;
	        return new GoogleAccountDialogFragment();
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)  {
	        if (accounts == null) {
	        	// restored by the system without the accounts and listener it was shown with
	        	setShowsDialog(false);
	        	dismiss();
	        	return null;
	        }
	        dialog = new Dialog(getActivity());
	        dialog.setContentView(R.layout.dialog_google_accounts);
	        dialog.setTitle(getResources().getString(R.string.google_account_title));
	        GoogleAccountsAdapter accountsAdapter = new GoogleAccountsAdapter(getActivity(), R.layout.row_google_account, accounts);	        
	        ListView l_googleAccounts = (ListView) dialog.findViewById(R.id.google_accounts);
	        l_googleAccounts.setAdapter(accountsAdapter);
	        l_googleAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click position indexes straight into the same array the adapter was
					// built from, so row positions and array indices line up.
					listener.onAccountSelected(accounts[position]);
					dialog.dismiss();
				}
			});
	        // An empty array leaves the list with no rows, and the no_accounts view is shown in
	        // its place.
	        if (accounts.length > 0) {
		        dialog.findViewById(R.id.no_accounts).setVisibility(View.GONE);
	        } else {
	        	dialog.findViewById(R.id.no_accounts).setVisibility(View.VISIBLE);
	        }
	        return dialog;
	    }
	    
	    /**
	     * Builds each row from the account array passed in, one row per account in array order.
	     */
	    private class GoogleAccountsAdapter extends ArrayAdapter<Account> {
	    	
	        private final int resource;
	        private final Account[] accounts;
	        
	        public GoogleAccountsAdapter(Context context, int resource, Account[] accounts) {
	            super(context, resource, accounts);
	            this.resource = resource;
	            this.accounts = accounts;
	        }

	        @Override
	        public View getView(int position, View row, ViewGroup parent) {
	            // Reuses a recycled row when the list offers one and inflates a new row only when
	            // none is given. The row is inflated without a parent.
	            if (row == null) {
	                row = LayoutInflater.from(getActivity()).inflate(resource, null);
	            }
	            // The row label shows the account's name field.
	            String accountName = accounts[position].name;
	            
	            TextView t_label = (TextView) row.findViewById(R.id.account_label);
	            
	            t_label.setText(accountName);

	            return row;
	        }
	        
	    }
	    
	}
	
}
