/*
 * Shows whether this device is registered to the stored account, and lets the user register it or
 * open the list of registered devices. On view creation it gives each of two handlers its own
 * listener and starts a background status lookup. Each listener updates the label and the register
 * button when its work reports success or error. The lifecycle methods attach the activity to both
 * handlers and resume them, pause them, and finally detach the activity.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.RegisteredDevice;
import com.mivivio.services.DeviceRegistrationService;
import com.mivivio.services.GetDeviceRegistrationStatusService;
import com.mivivio.services.ThreadHandler;

import java.util.List;

public class RegistrationManagementFragment extends TaggedFragment {
	public static final String TAG = RegistrationManagementFragment.class.getSimpleName();
	private Button b_register;
	private TextView t_registrationLabel;
	
	/**
	 * Separate handlers keep the status lookup and the registration results apart, so each reaches
	 * its own listener.
	 */
	private ThreadHandler registerDeviceHandler = new ThreadHandler();
	private ThreadHandler deviceRegistrationStatusHandler = new ThreadHandler();
	  
	 @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  View root = inflater.inflate(R.layout.fragment_registration_management, container, false);
		  
		  // get the list of registered devices for the account
			deviceRegistrationStatusHandler.listener = new GetRegisteredListListener();
			  
			// reset handler
			registerDeviceHandler.listener = new RegisterListener();
		  
		  // Left blank until the status lookup reports back through GetRegisteredListListener.
		  t_registrationLabel = ((TextView) root.findViewById(R.id.registered_message_textview));
		  t_registrationLabel.setText("");
		  
			// call the WS to have the devices reloaded
			GetDeviceRegistrationStatusService deviceRegistrationStatusService = new GetDeviceRegistrationStatusService(getActivity(), deviceRegistrationStatusHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
			// The success callback does not take the device list as an argument; it reads the list
			// from RuntimeData instead.
			deviceRegistrationStatusService.execute();
		  
		  
		  b_register = (Button) root.findViewById(R.id.register_device_button);
		  b_register.setOnClickListener(new View.OnClickListener() {

			  public void onClick(View v) {
				  // call the WS to register device
				  
				  DeviceRegistrationService deviceRegistrationService = new DeviceRegistrationService(getActivity(), registerDeviceHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId() , Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
				  // Each tap starts a new service with the account id and this device's
				  // ANDROID_ID. The button is disabled only after a success, so taps before then
				  // can start more than one request.
				  deviceRegistrationService.execute();

			  }
			  	  });
		  
		  Button b_viewDevices = (Button) root.findViewById(R.id.view_registered_devices_button);
		  b_viewDevices.setOnClickListener(new View.OnClickListener(){

			  public void onClick(View v) {
				  TaggedFragment registrationListFragment = new RegistrationListFragment();
				  FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
				  ft.replace(R.id.fragment_content, registrationListFragment);
				  // Putting the transaction on the back stack lets Back return to this screen
				  // instead of leaving it.
				  ft.addToBackStack(null);
				  ft.commit();
			  }
			  	  });
		  		
		  return root;
	  }

	@Override
	public void onResume() {
		super.onResume();
		
		// set the activity for the handler
		deviceRegistrationStatusHandler.setActivity(getActivity());
		registerDeviceHandler.setActivity(getActivity());
		
		// Resumed only after both handlers have been given the current activity.
		deviceRegistrationStatusHandler.resume();
		registerDeviceHandler.resume();
	}
	
	public void onPause() {
		super.onPause();
		
		deviceRegistrationStatusHandler.pause();
		registerDeviceHandler.pause();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the activity stops the handlers from keeping a reference to the destroyed
		// activity.
		deviceRegistrationStatusHandler.setActivity(null);
		registerDeviceHandler.setActivity(null);
	}
	private class RegisterListener implements ThreadHandler.ThreadListener {
		public void threadSuccess() {
			t_registrationLabel.setText(R.string.this_device_is_registered);
			// Disabling the button blocks a second registration of the same device.
			b_register.setEnabled(false);
		}
		
		public void threadError(Message message) {
			MyLog.e(getFragmentTag(), "Thread Error");
			// The button stays enabled after an error, so the user can try again.
			t_registrationLabel.setText(R.string.generic_error_msg);
		}
	}
	 private class GetRegisteredListListener implements ThreadHandler.ThreadListener {
			public void threadSuccess() {
				// check list for this device id
				List<RegisteredDevice> registeredDevices = RuntimeData.getInstance().getRegisteredDevices();
				// Example: if this device's ANDROID_ID is "abc" and the list holds "x" and "abc",
				// the flag ends true. The loop does not stop at the first match. An empty list
				// leaves the flag false.
				Boolean registeredFlag = false;
				
				for(int i = 0; i < registeredDevices.size(); i++) {
					if (registeredDevices.get(i).getDeviceId().equals(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID))) {
						registeredFlag = true;
					}
				}
				
				if (registeredFlag) {
				  t_registrationLabel.setText(R.string.this_device_is_registered); 
				  b_register.setEnabled(false);
				} else {
					// In this branch the button's enabled state is left as it is.
					t_registrationLabel.setText(R.string.this_device_not_registered); 
				}
				
			}
			public void threadError(Message message) {
				MyLog.e(getFragmentTag(), "Thread Error");
				t_registrationLabel.setText(R.string.generic_error_msg);
			}
		}
}
