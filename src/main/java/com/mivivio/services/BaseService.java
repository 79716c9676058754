/*
 * Base for API calls: each subclass supplies a host, a URI, a request body and a response parser.
 * execute() starts a new thread that calls run(), which checks connectivity and then sends the
 * request through MyHttpClient. A non-empty reply is handed to processResponse, and the outcome is
 * posted to the caller's Handler as a Message whose arg1 is 0 for success, 1 for a completed but
 * failed call, 2 for an exception or no network, or 3 for any failure while errors are hidden.
 * Subclasses may set errorMessage during processResponse so it travels in the message bundle. With
 * a null handler, the outcome is not reported at all.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseService implements Runnable {

	public static final String TAG = BaseService.class.getSimpleName();

	public static final String WS_PATH = "/MiviVioWS/REST/";

	protected static final String TAG_SERVER_MESSAGE = "message";
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_SUCCESS = "success";

	/**
	 * Seconds are always written as 00, so a time of 14:05:37 formats as 14:05:00.
	 */
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:00", AppConstants.getLocale());

	protected Context context;
	protected Handler handler;
	protected int method;
	protected String errorMessage;
	/**
	 * When true, failures reach the handler only as code 3 with no text.
	 */
	private boolean hideErrors = false;

	public BaseService(Context context, int method, Handler handler) {
		this.context = context;
		this.method = method;
		this.handler = handler;
	}

	/**
	 * Set this before execute(); the flag is read on the worker thread when the outcome is
	 * reported.
	 */
	public void hideErrors(boolean hideErrors) {
		this.hideErrors = hideErrors;
	}

	@Override
	public void run() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network the subclass methods are never called. The handler gets code 2
		// with the connectivity text, or code 3 when errors are hidden.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			sendRequest();
		} else {

			if (handler != null) {
				Message msg = new Message();
				if (!hideErrors) {
					msg.arg1 = 2;
					Bundle data = new Bundle();
					data.putString("errorMessage", context.getResources()
							.getString(R.string.connectivity_disabled_msg));
					msg.setData(data);
				} else {
					msg.arg1 = 3;
				}

				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Each call starts its own thread, so calling this twice sends the request twice.
	 */
	public void execute() {
		Thread connectionthread = new Thread(this);
		connectionthread.start();
	}

	/**
	 * Implement uri generation method.
	 * 
	 * @return controller path with restful parameters if exists;
	 */
	public abstract String getUri();

	/**
	 * Implement host generation method.
	 * 
	 * @return String representation of host;
	 */
	public abstract String getHost();

	/**
	 * Returns the request body; it may be null, as for the GET call in CheckDeviceUserService.
	 */
	public abstract String createRequest();

	/**
	 * Called on the worker thread, and only with a non-empty reply. Returning true produces code
	 * 0; false produces code 1, or 3 when errors are hidden.
	 */
	public abstract boolean processResponse(String serverResult);

	private void sendRequest() {
		String result = "";

		// This is set only when building or sending the request throws. result then stays "", so
		// processResponse is skipped.
		boolean baseError = false;

		try {
			MyHttpClient myHttpClient = new MyHttpClient();
			// simple requests are sent without the shared headers
			if (method == MyHttpClient.METHOD_SIMPLE) {
				result = myHttpClient.processHttp(method, getHost(), getUri(),
						null, createRequest());
			} else {
				result = myHttpClient.processHttp(method, getHost(), getUri(),
						Utilities.getHeaders(context), createRequest());
			}
		} catch (Exception e) {
			baseError = true;
			MyLog.e(TAG, "run() Exception: " + e);
		}

		if (!Utilities.isNullOrEmpty(result)) {
			if (processResponse(result)) {
				sendMessageToActivity(baseError, true);
			} else {
				sendMessageToActivity(baseError, false);
			}
		} else {
			sendMessageToActivity(baseError, false);
		}
	}

	/**
	 * Maps the outcome to arg1. For example, with errors shown, no exception and processResponse
	 * returning false after setting errorMessage, the handler gets arg1 1 and a bundle whose
	 * "errorMessage" holds that text. Code 2 from an exception carries no bundle, unlike the
	 * connectivity case in run().
	 */
	private void sendMessageToActivity(boolean baseError, boolean success) {
		if (handler != null) {
			Message msg = new Message();
			if (!hideErrors) {
				if (baseError) {
					msg.arg1 = 2;
				} else {
					if (success) {
						msg.arg1 = 0;
					} else {
						msg.arg1 = 1;
						if (!Utilities.isNullOrEmpty(errorMessage)) {
							Bundle data = new Bundle();
							data.putString("errorMessage", errorMessage);
							msg.setData(data);
						}
					}
				}
			} else {
				// While errors are hidden, baseError is ignored and every failure becomes code 3.
				if (success) {
					msg.arg1 = 0;
				} else {
					msg.arg1 = 3;
				}
			}

			handler.sendMessage(msg);
		}
	}

	/**
	 * Accepts either reply style. A "status" string must equal "success" ignoring case, so
	 * {"status":"SUCCESS"} passes. Without status, a boolean "success" field decides, so
	 * {"success":false} fails. Bad JSON, or neither field present, gives false.
	 */
	public static boolean isResponseOk(String response) {
		boolean responseOk = false;
		try {
			JSONObject respObj = new JSONObject(response);
			if (respObj.has(RESPONSE_STATUS)) {
				responseOk = respObj.getString(RESPONSE_STATUS)
						.equalsIgnoreCase(RESPONSE_SUCCESS);
			} else if (respObj.has(RESPONSE_SUCCESS)) {
				responseOk = respObj.getBoolean(RESPONSE_SUCCESS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseOk;
	}
}
