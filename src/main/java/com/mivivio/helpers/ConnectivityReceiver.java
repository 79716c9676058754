package com.mivivio.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import com.mivivio.android.BaseActivity;

/**
 * Registered for CONNECTIVITY_ACTION: tells the BaseActivity that registered it when the
 * device goes online or offline.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // the context handed over is the activity or its base context (Robolectric with
        // robolectric.createActivityContexts), whose layout inflater is bound to the activity
        Context activity = LayoutInflater.from(context).getContext();
        if (activity instanceof BaseActivity) {
            if (Utilities.isOnline(context)) {
                MyLog.i(TAG, "online");
                ((BaseActivity) activity).goOnline();
            } else {
                MyLog.i(TAG, "offline");
                ((BaseActivity) activity).goOffline();
            }
        }
    }
}
