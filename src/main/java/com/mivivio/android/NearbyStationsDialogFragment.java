package com.mivivio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.xml.data.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stations within MAX_DISTANCE of a given location. The target fragment must implement
 * OnNearbySelectedListener, or tapping a name throws ClassCastException.
 */
public class NearbyStationsDialogFragment extends DialogFragment {
	
	/**
	 * Compared with Location.distanceTo, which returns meters; a station exactly 5000 m away is
	 * excluded.
	 */
	private static final float MAX_DISTANCE = 5000; //In meters
	
	private Dialog dialog;
	
	private static final String LOCATION = "location";
	
	/**
	 * The location travels in the arguments, so it is still there when the dialog is recreated.
	 */
	public static NearbyStationsDialogFragment newInstance(Fragment owner, Location gpsLocation) {
		NearbyStationsDialogFragment fragment = new NearbyStationsDialogFragment();
		fragment.setTargetFragment(owner, 0);
		Bundle args = new Bundle();
		args.putParcelable(LOCATION, gpsLocation);
		fragment.setArguments(args);
		
	    return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps this instance, including the dialog field, across configuration changes.
        setRetainInstance(true);
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_nearby_stations);
		dialog.setTitle(getResources().getString(R.string.nearby_stations_title));
		
		Window window = dialog.getWindow();
		window.getAttributes().width = LayoutParams.FILL_PARENT;
		
		List<Station> nearbyStations = new ArrayList<Station>();
		Location location = getArguments().getParcelable(LOCATION);

		StationsDbAdapter db = new StationsDbAdapter(getActivity());
		if (db != null) {
			try {
				db.open();
				
				Cursor cursor = db.getAllStations();
				if (cursor != null) {
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
					// never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String stationCarrier = cursor.getString(cursor.getColumnIndexOrThrow("CarrierName"));
						String stationId = cursor.getString(cursor.getColumnIndexOrThrow("StationID"));
						String stationName = cursor.getString(cursor.getColumnIndexOrThrow("StationName"));
						String stationLatitude = cursor.getString(cursor.getColumnIndexOrThrow("Latitude"));
						String stationLongitude = cursor.getString(cursor.getColumnIndexOrThrow("Longitude"));
						
						Location stationLocation = new Location(LocationManager.GPS_PROVIDER);
						// Coordinates are stored as text. A null or non-numeric value throws out
						// of onCreateDialog, and the finally block still closes the database.
						stationLocation.setLatitude(Double.valueOf(stationLatitude));
						stationLocation.setLongitude(Double.valueOf(stationLongitude));
						
						if (location.distanceTo(stationLocation) < MAX_DISTANCE) {
							// Station keeps float coordinates, about seven significant digits.
							Station station = new Station(stationCarrier, stationId, stationName, 
									Float.valueOf(stationLatitude), Float.valueOf(stationLongitude));
							nearbyStations.add(station);
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
				
			} finally {
				db.close();
			}
		}
		NearbyStationsArrayAdapter adapter = new NearbyStationsArrayAdapter(getActivity(), R.layout.row_nearby_location, nearbyStations);
		ListView l_nearbyStations = (ListView)dialog.findViewById(R.id.nearby_stations);
		l_nearbyStations.setAdapter(adapter);
		
		// The no-stations label is hidden only when something is in range.
		if (!nearbyStations.isEmpty()) {
			View t_noLocations = dialog.findViewById(R.id.no_nearby_stations);
			t_noLocations.setVisibility(View.GONE);
		}
		
		return dialog;
	}
	
	private class NearbyStationsArrayAdapter extends ArrayAdapter<Station> {
		private final int resource;
		private final List<Station> stations;

		public NearbyStationsArrayAdapter(Context context, int resource, List<Station> stations) {
			super(context, resource, stations);
			this.resource = resource;
			this.stations = stations;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused, so the listeners are set again on every call to capture this
				// position's station.
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
			}
			
			final String stationName = stations.get(position).getStationName();
			final String carrierName = stations.get(position).getCarrierName();
			
			final float lat = stations.get(position).getLatitude();
			final float lon = stations.get(position).getLongitude();
			
			TextView t_locName = (TextView)convertView.findViewById(R.id.location_name);

			t_locName.setText(stations.get(position).getStationName());
			t_locName.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((OnNearbySelectedListener) getTargetFragment()).onStationSelected(stationName, carrierName);
					dialog.dismiss();
				}
			});
			
			ImageView i_map = (ImageView)convertView.findViewById(R.id.map);
			i_map.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Builds a geo URI with a labelled marker; e.g. lat 45.5, lon -73.6 and name
					// Central give geo:45.5,-73.6?q=45.5,-73.6(Central).
					Intent intent=new Intent(android.content.Intent.ACTION_VIEW,	
				            Uri.parse("geo:" + String.valueOf(lat) + "," + String.valueOf(lon) + "?q=" + String.valueOf(lat) + "," + String.valueOf(lon) + "(" + stationName + ")"));
					
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
	
	public interface OnNearbySelectedListener {
		public void onStationSelected(String stationName, String carrierName);
	}

}
