/*
 * Shows a time picker dialog opened on the current hour and minute, in 24-hour or 12-hour form
 * following the device setting. The chosen time goes to the fragment passed to newInstance, which
 * onCreateDialog casts to TimePickerDialog.OnTimeSetListener.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    public static TimePickerFragment newInstance(Fragment owner) {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setTargetFragment(owner, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getTargetFragment(), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
