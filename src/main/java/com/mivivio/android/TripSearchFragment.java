/*
 * Lets the user choose a trip point in one of two ways: a station from a list that narrows as they
 * type, or a free address entered in a TextEditDialogFragment. The host activity must implement
 * OnTripPlanSelectedListener, which onAttach enforces. Both choices call onTripPlanSelected with
 * the arriving flag from the arguments, then pop the back stack. The station database is opened in
 * onCreate and closed in onDestroy, and the list's cursor is released in onDestroyView.
 */
package com.mivivio.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;

public class TripSearchFragment extends TaggedFragment implements TextEditDialogFragment.OnTextEditListener {
    
    private static final String TAG_ADDRESS_DIALOG = "addressDialog";
    
    /**
     * Read from the "arriving" argument in onCreate and handed back unchanged with every choice.
     */
    private boolean arriving;
    
    private StationsDbAdapter db;
    private SimpleCursorAdapter adapter;
    
    protected OnTripPlanSelectedListener listener;
    
    public interface OnTripPlanSelectedListener {
        public void onTripPlanSelected(boolean arriving, Cursor cursor, String customAddress);
    }
    
    // Custom address dialog callback
    private TextEditDialogFragment.OnTextEditListener addressListener = new TextEditDialogFragment.OnTextEditListener() {
        @Override
        public void onTextEdit(String text) {
            // An address is sent with a null cursor and a station with a null address, so the
            // receiver can tell the two choices apart.
            listener.onTripPlanSelected(arriving, null, text);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            listener = (OnTripPlanSelectedListener) activity;
        } catch (ClassCastException cce) {
            // Rethrows with the activity's name so a host without the listener fails at attach
            // time with a clear message.
            throw new ClassCastException(
                    activity.toString() + " must implement OnTripPlanSelectedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fragment must be created with an arguments Bundle; if the key is absent, getBoolean
        // reads false.
        arriving = getArguments().getBoolean("arriving");
        
        db = new StationsDbAdapter(getActivity());
        db.open();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContent = inflater.inflate(R.layout.fragment_trip_search, container, false);
        
        // Matching stations list
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { StationsDbAdapter.KEY_STATION_NAME, StationsDbAdapter.KEY_CARRIER_NAME },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        
        ListView l_stations = (ListView) fragmentContent.findViewById(R.id.stations_list);
        l_stations.setAdapter(adapter);
        l_stations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor stays owned by the adapter, which closes it on the next changeCursor,
                // including the one in onDestroyView after the pop. The listener must therefore
                // read it during this call.
                listener.onTripPlanSelected(arriving, (Cursor) adapter.getItem(position), null);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // Station name edit text
        EditText e_station = (EditText) fragmentContent.findViewById(R.id.station_edit);
        e_station.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input clear the list. For example, "  Main "
                // queries "Main", while "   " sets a null cursor. changeCursor closes the previous
                // query's cursor.
                String partialStation = s.toString().trim();
                adapter.changeCursor(partialStation.length() > 0
                        ? db.getStationsByPartialName(partialStation) : null);
            }
        });
        
        // Custom address entry
        TextView t_customAddress = (TextView) fragmentContent.findViewById(R.id.custom_address);
        t_customAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment itself is handed to the dialog, which reports the typed text back
                // through onTextEdit below.
                TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(TripSearchFragment.this,
                        getResources().getString(R.string.trip_search_address_hint));
                dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_ADDRESS_DIALOG);
            }
        });
        
        return fragmentContent;
    }
    
    @Override
    public void onTextEdit(String text) {
        // This is the dialog's only route back; the handling lives in addressListener.
        addressListener.onTextEdit(text);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the last query's cursor along with the view, since onCreateView builds a new
        // adapter each time.
        adapter.changeCursor(null);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database stays open across view recreation, for example while the fragment waits on
        // the back stack, and is closed only here.
        db.close();
    }
}
