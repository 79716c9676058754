/*
 * Turns worker-thread result messages into listener callbacks, plus an error dialog for one kind
 * of failure. processMessage switches on message.arg1: 0 is success, while 1, 2 and 3 are errors
 * passed to threadError. Code 2 also shows an alert on the current activity. Nothing is handled
 * until setActivity has supplied a non-null activity. errorDialogShowing is static, so all
 * instances share it and at most one such dialog is raised at a time across them.
 */
package com.mivivio.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

public class ThreadHandler extends PauseHandler
{
	private static final String TAG = "ThreadHandler";
	protected Activity activity;
	/**
	 * Set true once a dialog is shown and cleared by its close button or by cancelling it; while
	 * true, further code-2 messages skip the dialog but still reach the listener.
	 */
	protected static boolean errorDialogShowing = false;
	public ThreadListener listener;

	@Override
	protected boolean storeMessage(Message message)
	{
        // Returns true whatever the message holds.
        return true;
	}

	@Override
	protected void processMessage(Message message)
	{
		// With no activity set, every message is dropped and the listener is not called.
		if (activity != null)
		{
            switch (message.arg1)
            {
                case 0:
                    // This service returned successfully
                    MyLog.d(TAG, "Thread returned successfully");

                    listener.threadSuccess();
                    break;
                case 1:
                    // There was an error in the service
                    MyLog.e(TAG, "Thread returned with an error");

                    listener.threadError(message);
                    break;
                case 2:
                    // There was a base error in the service
                    MyLog.e(TAG, "Thread returned with a base error");

                    if (!errorDialogShowing)
                    {
                        // The server's text is shown when the message bundle carries a non-empty
                        // "errorMessage"; otherwise the fixed base_service_error_msg string is
                        // used.
                        if (!Utilities.isNullOrEmpty(message.getData().getString("errorMessage")))
                        {
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.base_service_error_title)
                                .setMessage(message.getData().getString("errorMessage"))
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        errorDialogShowing = false;
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        errorDialogShowing = false;
                                    }
                                })
                                .show();
                        }
                        else
                        {
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.base_service_error_title)
                                .setMessage(R.string.base_service_error_msg)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        errorDialogShowing = false;
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        errorDialogShowing = false;
                                    }
                                })
                                .show();
                        }
                        // Set only after one of the two dialogs was shown; both dialogs reset it
                        // on close or cancel.
                        errorDialogShowing = true;
                    }

                    // The listener hears about base errors whether or not a dialog was shown.
                    listener.threadError(message);
                    break;

                case 3:
                    // There was a hidden error in the service
                    MyLog.e(TAG, "Thread returned with a hidden error");

                    listener.threadError(message);
                    break;

                // Any other arg1 value is only logged; the listener is not called.
                default:
                    MyLog.e(TAG, "Unknown message");
                    break;
            }
		}
	}
	
	public final void setActivity(Activity refActivity)
	{
		activity = refActivity;
	}

    /**
     * processMessage calls these on the public listener field without a null check, so the field
     * must be set before messages arrive.
     */
    public interface ThreadListener
    {
        void threadSuccess();
        void threadError(Message message);
    }
}
