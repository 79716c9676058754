/*
 * Lists the files in a "maps" folder on external storage and shows each file's name as a row in a
 * list. Tapping a row replaces the current content with a MapImageFragment, passing it the file
 * name under the key "mapFilename". The folder path is built in onCreate, which the Fragment
 * lifecycle runs before onCreateView reads it.
 */
package com.mivivio.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;

import java.io.File;

public class OfflineMapsFragment extends TaggedFragment {	
	private String sdCardDirectoryMaps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The path is the storage root plus the app-name string resource plus "/maps", so it
		// changes if that resource changes.
		sdCardDirectoryMaps = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/maps";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_offline_maps, container, false);
		
		File file = new File(sdCardDirectoryMaps);
		// listFiles returns null when the folder is missing, is not a directory, or cannot be
		// read. In that case no adapter is set and the list stays empty.
		File [] mapsList = file.listFiles();
		
		if (mapsList != null) {
			MapsArrayAdapter adapter = new MapsArrayAdapter(getActivity(), R.layout.row_offline_map, mapsList);
			ListView l_mapsList = (ListView)rootView.findViewById(R.id.maps_list);
			l_mapsList.setAdapter(adapter);
		}
		
		return rootView;
	}
	
	private class MapsArrayAdapter extends ArrayAdapter<File> {
		private final int resource;
		private final File[] maps;

		public MapsArrayAdapter(Context context, int resource, File[] maps) {
			super(context, resource, maps);
			this.resource = resource;
			this.maps = maps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused so that only new rows are inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
			}
			
			// Only the bare name is captured, not the full path, so the receiving fragment must
			// rebuild the location itself.
			final String filename = maps[position].getName();
			
			TextView t_label = (TextView)convertView.findViewById(R.id.map_label);
			t_label.setText(filename);
			
			// The listener is set again on every bind, so a recycled row always opens its current
			// file.
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bundle args = new Bundle();
	            	args.putString("mapFilename", filename);
					
	                Fragment mapsFragment = new MapImageFragment();
	                mapsFragment.setArguments(args);
	 				
	 				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	 				ft.replace(R.id.fragment_content, mapsFragment, MapImageFragment.TAG);
	 				// Adding the transaction to the back stack lets Back return to this list.
	 				ft.addToBackStack(null);
	 				ft.commit();
				}
			});
			
			return convertView;
		}
	}

}
