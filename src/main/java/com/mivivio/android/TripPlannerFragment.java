/*
 * Drives a trip-planning form with departure and arrival fields, a swap button, date and time
 * fields, a nearby-station button and a plan button. Tapping either station field pushes a
 * TripSearchFragment flagged by an "arriving" boolean; chosen stations come back through
 * setDeparting or setArriving, which keep each field's carrier paired with its shown text. The
 * date, time and nearby-station dialogs call this fragment's interface methods, which forward to
 * listener fields that format and display the values. For nearby stations, onCreate picks the best
 * enabled location provider, the button requests updates, and the first fix stops updates and
 * opens a nearby-stations dialog, while a disabled provider instead opens a dialog offering the
 * location settings.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TripPlannerFragment extends TaggedFragment implements LocationListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        NearbyStationsDialogFragment.OnNearbySelectedListener {
    
    public static final String TAG = TripPlannerFragment.class.getSimpleName();
    
    /**
     * Tags under which the nearby-stations and provider dialogs are shown in the activity's
     * fragment manager.
     */
    private static final String TAG_NEARBY_DIALOG = "nearbyDialog";
    private static final String TAG_PROVIDER_DIALOG = "providerDialog";
    
    /**
     * Tags for the date and time picker dialog fragments.
     */
    private static final String DATE_PICKER = "datePicker";
    private static final String TIME_PICKER = "timePicker";
    
    private LocationManager locationManager;
    /**
     * Best enabled provider picked once in onCreate; getBestProvider returns null when none is
     * enabled, and then the nearby button does nothing.
     */
    private String provider;
    
    /**
     * Carrier of the departing station, set by setDeparting and exchanged by the swap button; null
     * until a station is chosen.
     */
    private String departingCarrier;
    private TextView t_departingEdit;
    
    private String arrivingCarrier;
    private TextView t_arrivingEdit;
    
    private TextView t_date;
    
    private TextView t_time;
    
    // Date picker callback
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Calendar.getInstance() starts at now and only the date fields are replaced; month is
            // zero-based as the picker supplies it, so month 0 is January.
            Calendar cal = Calendar.getInstance();
            
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            
            // Uses the default-locale medium date style, the same format as the default set in
            // onCreateView.
            t_date.setText(SimpleDateFormat
                    .getDateInstance().format(cal.getTime()));
        }
    };
    
    // Time picker callback
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // hour arrives as 0 to 23 and maps to HOUR_OF_DAY; SHORT style then shows 14:05 as
            // "2:05 PM" in a US locale.
            Calendar cal = Calendar.getInstance();
            
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            
            t_time.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    .format(cal.getTime()));
        }
    };
    
    /**
     * Argument order flips here: the dialog gives station then carrier, setDeparting takes carrier
     * then address.
     */
    private NearbyStationsDialogFragment.OnNearbySelectedListener nearbyListener =
            new NearbyStationsDialogFragment.OnNearbySelectedListener() {
                
                @Override
                public void onStationSelected(String departStation, String departCarrier) {
                    setDeparting(departCarrier, departStation);
                }
            };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs in onCreate, so the fragment must already be attached to its activity for
        // getActivity() to be usable.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Criteria with no requirements plus enabledOnly true selects among providers that are
        // currently enabled.
        provider = locationManager.getBestProvider(new Criteria(), true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContent = inflater.inflate(R.layout.fragment_trip_planner, container, false);
        // Orientation follows the sensor again every time this view is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        // Departing station edit text
        t_departingEdit = (TextView) fragmentContent.findViewById(R.id.departing_select);
        t_departingEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The arrival handler below is the same except this flag is true.
                bundle.putBoolean("arriving", false);
                
                TaggedFragment fragment = new TripSearchFragment();
                fragment.setArguments(bundle);
                FragmentTransaction ft = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps the planner in the container beneath the search
                // fragment, and the back stack entry lets Back remove the search and return here.
                ft.add(R.id.fragment_content, fragment);
                ft.addToBackStack(null);
                ft.commit();
                
                // This alert opens on every tap, alongside the search fragment just committed.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alpha_title))
                        .setMessage(getResources().getString(R.string.alpha_msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        
        // Placeholder departure address
        t_departingEdit.setText("100 Example Avenue Sampletown, CT");
        
        // Nearest station button
        ImageButton ib_nearestStation = (ImageButton) fragmentContent.findViewById(R.id.nearby_stations);
        ib_nearestStation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no enabled provider the tap has no effect, so no progress dialog is left
                // open.
                if (!TextUtils.isEmpty(provider)) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    // Asks for updates at most every 20000 ms or 10 m to this fragment;
                    // onLocationChanged removes them after the first fix and onPause removes them
                    // on leaving.
                    locationManager.requestLocationUpdates(provider, 20000, 10, TripPlannerFragment.this);
                }
            }
        });
        
        // Arriving station edit text
        t_arrivingEdit = (TextView) fragmentContent.findViewById(R.id.arriving_select);
        t_arrivingEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("arriving", true);
                
                TaggedFragment fragment = new TripSearchFragment();
                fragment.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_content, fragment);
                ft.addToBackStack(null);
                ft.commit();
                
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alpha_title))
                        .setMessage(getResources().getString(R.string.alpha_msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        
        // Placeholder arrival address
        t_arrivingEdit.setText("Central Park Zoo, NY");
        
        // Switch stations button
        ImageButton ib_switchStations = (ImageButton) fragmentContent.findViewById(R.id.switch_stations);
        ib_switchStations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both carriers must be set, so the defaults set below never swap until stations
                // are chosen; text and carrier are exchanged together to keep each pair matched.
                if (!Utilities.isNullOrEmpty(departingCarrier)
                        && !Utilities.isNullOrEmpty(arrivingCarrier)) {
                    String tmpStation = t_departingEdit.getText().toString();
                    t_departingEdit.setText(t_arrivingEdit.getText().toString());
                    t_arrivingEdit.setText(tmpStation);
                    
                    String tmpCarrier = departingCarrier;
                    departingCarrier = arrivingCarrier;
                    arrivingCarrier = tmpCarrier;
                }
            }
        });
        
        // Date edit
        t_date = (TextView) fragmentContent.findViewById(R.id.date_select);
        t_date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives this fragment as its listener, so the chosen date arrives in
                // onDateSet below.
                DialogFragment newFragment = DatePickerFragment.newInstance(TripPlannerFragment.this);
                newFragment.show(getActivity().getSupportFragmentManager(), DATE_PICKER);
            }
        });
        
        // Time edit
        t_time = (TextView) fragmentContent.findViewById(R.id.time_select);
        t_time.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the date field, with the result delivered to onTimeSet.
                DialogFragment newFragment = TimePickerFragment.newInstance(TripPlannerFragment.this);
                newFragment.show(getActivity().getSupportFragmentManager(), TIME_PICKER);
            }
        });
        
        // Plan trip button
        Button b_planTrip = (Button) fragmentContent.findViewById(R.id.plan_trip);
        b_planTrip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                
                // replace removes the planner from the container; the back stack entry restores it
                // on Back.
                fragmentTransaction.replace(R.id.fragment_content,
                        new TripPagerFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        
        // Set default date and time
        Calendar cal = Calendar.getInstance();
        // Date and time reset to now whenever this view is created, in the same formats the
        // pickers use.
        t_date.setText(SimpleDateFormat.getDateInstance()
                .format(cal.getTime()));
        t_time.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(cal.getTime()));
        
        return fragmentContent;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending location request while the fragment is not in the foreground.
        locationManager.removeUpdates(this);
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forwarding keeps a single formatting path whether the value comes from the dialog
        // fragment or the listener field.
        dateListener.onDateSet(view, year, month, day);
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        timeListener.onTimeSet(view, hour, minute);
    }
    
    @Override
    public void onStationSelected(String stationName, String carrierName) {
        // The nearby dialog reaches this method, which routes the selection into the departing
        // field.
        nearbyListener.onStationSelected(stationName, carrierName);
    }
    
    /**
     * The carrier is kept in the field, separately from the shown text, for the swap check.
     */
    public void setDeparting(String carrier, String address) {
        departingCarrier = carrier;
        t_departingEdit.setText(address);
    }
    
    /**
     * Mirror of setDeparting for the arrival field.
     */
    public void setArriving(String carrier, String address) {
        arrivingCarrier = carrier;
        t_arrivingEdit.setText(address);
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Removing updates first makes this a single fix, so only one nearby dialog is opened per
        // request.
        locationManager.removeUpdates(this);
        ((BaseActivity) getActivity()).dismissProgressDialog();
        
        NearbyStationsDialogFragment dialogFragment =
                NearbyStationsDialogFragment.newInstance(this, location);
        
        // The dialog is shown only when newInstance returned one.
        if (dialogFragment != null) {
            dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_NEARBY_DIALOG);
        }
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        ((BaseActivity) getActivity()).dismissProgressDialog();
        
        // Opens the settings prompt after closing the progress dialog started by the nearby
        // button.
        ProviderDialogFragment dialogFragment = ProviderDialogFragment.newInstance();
        
        if (dialogFragment != null) {
            dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_PROVIDER_DIALOG);
        }
    }
    
    @Override
    public void onProviderEnabled(String provider) {
        // Unused
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * As a public static nested class with a no-argument constructor, the framework can recreate
     * this dialog after a configuration change.
     */
    public static class ProviderDialogFragment extends DialogFragment {
        public static ProviderDialogFragment newInstance() {
            ProviderDialogFragment dialogFragment = new ProviderDialogFragment();
            return dialogFragment;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Yes opens the system location source settings, No only closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.provider_disabled_title))
                    .setMessage(getResources().getString(R.string.provider_disabled_msg))
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                    
                                    // Launches the system screen where location providers are
                                    // switched on.
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }
    }
}
