/*
 * Lists the device registrations held in RuntimeData, one row per device, and shows an empty-state
 * view when there are none. onCreateView reads the list, builds the inner adapter and fills the
 * adapter's own item list, which sets the row count. getView draws each row by reading the device
 * at that position straight from RuntimeData again. Rows therefore match only while that list
 * keeps the order and size loaded in onCreateView.
 */
package com.mivivio.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.RegisteredDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RegistrationListFragment extends TaggedFragment {
	public static final String TAG = RegistrationListFragment.class.getSimpleName();
	
	/**
	 * Replaced in onCreateView by the list that RuntimeData returns.
	 */
	private List<RegisteredDevice> registeredDevices = new ArrayList<RegisteredDevice>();

	private RegisteredDevicesArrayAdapter adapter;
	private ListView lv_registered;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_registration_list, container, false);
		
		// load up the list of registered devices
		registeredDevices = RuntimeData.getInstance().getRegisteredDevices();
		
		// set up the list view
		adapter = new RegisteredDevicesArrayAdapter(getActivity(), R.layout.row_registered_device, registeredDevices);
		
		lv_registered = (ListView) root.findViewById(R.id.registered_device_list);
		lv_registered.setAdapter(adapter);
		// The no_registered_devices view is shown in place of the list whenever the adapter
		// reports zero items.
		lv_registered.setEmptyView(root.findViewById(R.id.no_registered_devices));
		
		// The superclass was built without a list, so it holds its own empty one. Clearing and
		// then adding copies every device into it, so the row count equals the device count, and
		// clear() leaves RuntimeData's list untouched.
		adapter.clear();
		adapter.addAll(registeredDevices);
		
		return root;
	}
	
	private class RegisteredDevicesArrayAdapter extends ArrayAdapter<RegisteredDevice> {

		private final List<RegisteredDevice> devices;
		private final int resource;
		
		public RegisteredDevicesArrayAdapter(Context context, int resource, List<RegisteredDevice> objects) {
			// Only the context and layout reach the superclass, so its item list starts empty
			// until addAll runs in onCreateView; the objects list is kept separately in devices.
			super(context, resource);
			this.resource = resource;
			this.devices = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one; otherwise inflates the row layout
			// with no parent.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(getActivity());
				convertView = vi.inflate(resource, null);
			}
			
			TextView t_deviceName = (TextView) convertView.findViewById(R.id.device_name);
			TextView t_deviceType = (TextView) convertView.findViewById(R.id.device_type);
			TextView t_devicePrimary = (TextView) convertView.findViewById(R.id.primary_device);
			
			TextView t_deviceRegisteredDate = (TextView) convertView.findViewById(R.id.registration_date);
			TextView t_deviceActive = (TextView) convertView.findViewById(R.id.active_label);
			ImageView i_validity = (ImageView) convertView.findViewById(R.id.valid_image);
			
			// get the device
			RegisteredDevice registeredDevice = RuntimeData.getInstance().getRegisteredDevices().get(position);
			
			// convert registration date
			Calendar registered = Calendar.getInstance();
			// The registration date is in seconds, and multiplying by 1000L yields milliseconds in
			// long arithmetic, e.g. 1,500,000,000 becomes 1,500,000,000,000 ms.
			registered.setTimeInMillis(registeredDevice.getRegisteredDate() * 1000L);
			
			// set the label up
			t_deviceRegisteredDate.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(registered.getTime()));
			// Active state picks the active or inactive label here and the valid or invalid icon
			// below.
			t_deviceActive.setText(registeredDevice.getActive() ? R.string.active : R.string.inactive);
			// Non-primary devices get the blank string, so the primary label shows no text.
			t_devicePrimary.setText(registeredDevice.getIsPrimary() ? R.string.primary : R.string.blank);
			
			// device name and type
			t_deviceName.setText(registeredDevice.getDeviceName().length() > 0 ? registeredDevice.getDeviceName() : getString(R.string.unknown));
			// An empty name or type (length 0) shows the unknown string instead, e.g. a device
			// type of "" displays as unknown.
			t_deviceType.setText(registeredDevice.getDeviceType().length() > 0 ? registeredDevice.getDeviceType() : getString(R.string.unknown));
			i_validity.setImageResource(registeredDevice.getActive() ? R.drawable.valid : R.drawable.invalid);
		    
			return convertView;
		}
	}
	
	private class RegisteredDeviceArrayAdapter extends ArrayAdapter<RegisteredDevice> {

		public RegisteredDeviceArrayAdapter(Context context, int resource, List<RegisteredDevice> objects) {
			// Passes only the context and resource to the superclass; the objects argument is not
			// stored, so an instance starts with no items.
			super(context, resource);
		}
	}
}
