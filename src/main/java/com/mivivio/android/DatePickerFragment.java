/*
 * Shows a date picker dialog opened on today's date. The chosen date goes to the fragment passed
 * to newInstance. onCreateDialog casts that target fragment to DatePickerDialog.OnDateSetListener,
 * so the owner must implement it.
 */
package com.mivivio.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    public static DatePickerFragment newInstance(Fragment owner) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setTargetFragment(owner, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getTargetFragment(), cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
}
