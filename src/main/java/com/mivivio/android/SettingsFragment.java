/*
 * Shows a settings screen with three controls: a split-flap toggle that is saved on each click, a
 * username label that opens a registration dialog, and an account button that opens account
 * settings or login depending on login state. The host activity must implement
 * OnUsernameRegisteredListener, which onAttach enforces. That activity is passed to the dialog so
 * it hears of a successful registration, and setUsername can then refresh the label. The fragment
 * and dialog share the private "MiviVio" preferences under the keys "enableSplitFlap" and
 * "username". The dialog sends the trimmed name to a registration service behind a progress
 * dialog, then either stores the name and notifies the listener, or shows an alert.
 */
package com.mivivio.android;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.services.RegisterDeviceUsernameService;
import com.mivivio.services.ThreadHandler;

public class SettingsFragment extends TaggedFragment {
	public static final String TAG = SettingsFragment.class.getSimpleName();
	private static final String TAG_USERNAME_DIALOG = "usernameDialog";
	private SharedPreferences sp;
	private TextView t_username;
	
	/**
	 * Set once in onAttach and handed to each username dialog this fragment opens.
	 */
	protected OnUsernameRegisteredListener listener;
	
	// Container Activity must implement this interface
    public interface OnUsernameRegisteredListener {
        public void onUsernameRegistered(String username);
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, with a message naming the
            // activity, instead of later when a username is registered.
            listener = (OnUsernameRegisteredListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsernameRegisteredListener");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_settings);
		
		// Uses the same file name and mode as the dialog and its listener, so both keys are read
		// and written in one store.
		sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		final CheckBox c_enableFlipBoard = (CheckBox) root.findViewById(R.id.enable_split_flap);
		
		// Defaults to true when the key has never been written.
		c_enableFlipBoard.setChecked(sp.getBoolean("enableSplitFlap", true));
		c_enableFlipBoard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click has already toggled the box, so the new state is committed
				// synchronously.
				sp.edit().putBoolean("enableSplitFlap", c_enableFlipBoard.isChecked()).commit();
			}
		});
		
		t_username = (TextView)root.findViewById(R.id.username_textview);
		
		// The label may be absent from the layout; then username editing is skipped, and
		// setUsername does nothing.
		if (t_username != null) {
			
			t_username.setText(sp.getString("username", ""));
			t_username.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UsernameDialogFragment usernameDialog = UsernameDialogFragment.newInstance(listener);
					if(usernameDialog != null) {
						usernameDialog.show(getActivity().getSupportFragmentManager(), TAG_USERNAME_DIALOG);
					}
				}
			});
		}
		
		Button b_accountSettings = (Button) root.findViewById(R.id.account_settings);
		b_accountSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login state is checked at click time, not when the view is built, so logging in
				// between changes the target; both branches add to the back stack so Back returns
				// here.
				if (StoredData.getInstance(getActivity()).getUserData().isLoggedIn()) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new AccountSettingsFragment());
					ft.addToBackStack(null);
					ft.commit();
				}
				else {
					//try to login
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new LoginFragment(), LoginFragment.TAG);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});
		

		return root;
		
	}
	
	/**
	 * Does nothing before onCreateView has run or when the layout has no label.
	 */
	public void setUsername(String username) {
		if (t_username != null) {
			t_username.setText(username);
		}
	}
	
	public static class UsernameDialogFragment extends DialogFragment {
		private Dialog dialog;
		private EditText e_username;
		private SharedPreferences sp;
		private OnUsernameRegisteredListener listener;
		
		/**
		 * Created with the fragment; onCreateDialog attaches the current activity and onStop
		 * clears it.
		 */
		private ThreadHandler registerDeviceHandler = new ThreadHandler();
		
		public static UsernameDialogFragment newInstance(OnUsernameRegisteredListener l) {
			UsernameDialogFragment dialog = new UsernameDialogFragment();
			// Kept only in a field, not in the arguments, so it is null after the system recreates
			// the dialog; onCreateDialog falls back to the activity.
			dialog.listener = l;
			
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
			
			registerDeviceHandler.setActivity(getActivity());
			registerDeviceHandler.listener = new RegisterDeviceListener();
			if (listener == null) {
				// restored by the system: the activity that shows the settings takes the username
				listener = (OnUsernameRegisteredListener) getActivity();
			}
			
			dialog = new Dialog(getActivity());
			
			dialog.setContentView(R.layout.dialog_username);
			dialog.setTitle(R.string.username_dlg_title);
			
			final Button b_register = (Button) dialog.findViewById(R.id.register);
			// Starts disabled, but the watcher is registered before setText below, so a stored
			// non-empty name enables the button at once.
			b_register.setEnabled(false);
			
			e_username = (EditText) dialog.findViewById(R.id.username_edit);
			e_username.addTextChangedListener( new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
			    public void afterTextChanged(Editable s) {
					// Counts whitespace, so "  " enables the button; the click handler trims it to
					// empty and does nothing.
					b_register.setEnabled(s.length() > 0);
			    }
			});

		    
			e_username.setText(sp.getString("username", ""));
			b_register.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// For example, " bob " is sent and stored as "bob".
					String username = e_username.getText().toString().trim();
					if (!TextUtils.isEmpty(username)) {
						//reserve the username
						((BaseActivity)getActivity()).showProgressDialog();
						RegisterDeviceUsernameService registerService = new RegisterDeviceUsernameService(getActivity(), registerDeviceHandler, username);
						registerService.execute();
					}
				}
			});
			
			return dialog;
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			// onCreateDialog attaches the activity again when the dialog is rebuilt.
			registerDeviceHandler.setActivity(null);
		}

		private class RegisterDeviceListener implements ThreadHandler.ThreadListener {

			@Override
			public void threadSuccess() {
				// Trimmed the same way as at click time, so it matches the name that was sent
				// unless the field changed meanwhile.
				String username = e_username.getText().toString().trim();
				SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
				// Stored before the listener is called, so the listener reads the new name from
				// preferences.
				sp.edit().putString("username", username).commit();
				dialog.dismiss();
				((BaseActivity)getActivity()).dismissProgressDialog();
				listener.onUsernameRegistered(username);
			}

			@Override
			public void threadError(Message message) {
				// The username dialog also closes on error, so the user reopens it from the label
				// to try another name.
				dialog.dismiss();
				((BaseActivity)getActivity()).dismissProgressDialog();
				new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.username_invalid_title))
				.setMessage(getResources().getString(R.string.username_invalid_msg2))
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}})
					.show();
				
			}
			
		}
		
	}
}
