/*
 * Builds the home screen's menu, where each button opens an activity or swaps a fragment into
 * fragment_content. On creation it also checks whether the stored station list is current.
 * GetStationHashService reports to stationHashHandler, and when that listener learns the hash has
 * changed it starts GetStationsService, which reports to stationsHandler. A failed station load
 * removes the kept hash. onCreate and onResume give both handlers the activity, onPause pauses
 * them and onDestroy clears their activity, so results arrive only through handlers tied to the
 * fragment's lifecycle.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.services.GetStationHashService;
import com.mivivio.services.GetStationsService;
import com.mivivio.services.ThreadHandler;

public class HomeFragment extends TaggedFragment {
	public static final String TAG = HomeFragment.class.getSimpleName();

	private ThreadHandler stationHashHandler = new ThreadHandler();
	private ThreadHandler stationsHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listeners are attached before the service starts below, so the very first result already
		// finds them.
		stationHashHandler.listener = new StationHashListener();
		stationsHandler.listener = new StationsListener();
		stationHashHandler.setActivity(getActivity());
		stationsHandler.setActivity(getActivity());

		// This runs in onCreate, not onResume, so returning to the home screen from another page
		// does not check the hash again.
		new GetStationHashService(getActivity(), stationHashHandler).execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_home, container, false);
		((BaseActivity) getActivity()).setPageTitle(R.string.app_name);

		Button b_myTickets = (Button) root.findViewById(R.id.my_tickets);
		b_myTickets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TicketsActivity.class));
			}
		});

		Button b_buyTickets = (Button) root.findViewById(R.id.buy_tickets);
		b_buyTickets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TicketPurchaseActivity.class));
			}
		});

		Button b_tripPlanner = (Button) root.findViewById(R.id.trip_planner);
		b_tripPlanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TripPlannerActivity.class));
			}
		});

		Button b_systemMap = (Button) root.findViewById(R.id.system_map);
		b_systemMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arguments go in a Bundle so the map fragment gets them back if the system
				// recreates it.
				Bundle args = new Bundle();
				args.putBoolean("isLocal", true);

				Fragment mapsFragment = new MapImageFragment();
				mapsFragment.setArguments(args);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// The tag lets the map fragment be found later by findFragmentByTag.
				// addToBackStack makes Back return to the home screen instead of leaving it.
				ft.replace(R.id.fragment_content, mapsFragment, MapImageFragment.TAG);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		Button b_offlineMaps = (Button) root.findViewById(R.id.offline_maps);
		b_offlineMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Unlike the map, this fragment is added without a tag.
				ft.replace(R.id.fragment_content, new OfflineMapsFragment());
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		Button b_account = (Button) root.findViewById(R.id.account);
		b_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login state is read on every click rather than when the view is built, so a
				// login made meanwhile leads to account settings.
				if (StoredData.getInstance(getActivity()).getUserData().isLoggedIn()) {
					startActivity(new Intent(getActivity(), AccountSettingsActivity.class));
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			}
		});

		Button b_settings = (Button) root.findViewById(R.id.settings);
		b_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handlers get the activity again before resume(), so anything delivered on resuming
		// uses the activity the fragment is attached to now.
		stationHashHandler.setActivity(getActivity());
		stationHashHandler.resume();
		stationsHandler.setActivity(getActivity());
		stationsHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		stationHashHandler.pause();
		stationsHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the activity stops the handlers from keeping a reference to the destroyed
		// activity.
		stationHashHandler.setActivity(null);
		stationsHandler.setActivity(null);
	}

	//station hash receiver: success means the stored hash matches the server's
	private class StationHashListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			MyLog.d(TAG, "Stations are up to date");
		}

		@Override
		public void threadError(Message message) {
			//arg1 1: the server's hash differs from the stored one, GetStationHashService has kept the new one
			if (message.arg1 == 1) {
				// Any other arg1 value is an error that starts no reload.
				new GetStationsService(getActivity(), stationsHandler).execute();
			}
		}
	}

	//stations receiver
	private class StationsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			MyLog.d(TAG, "Stations loaded");
		}

		@Override
		public void threadError(Message message) {
			MyLog.e(TAG, "Stations could not be loaded");
			//forget the kept hash so the next start loads the stations again
			getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE).edit().remove("localStationsHash").commit();
		}
	}
}
