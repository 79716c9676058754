/*
 * Starts a password reset by posting the email, a notify flag and a reset URL to the
 * requestpasswordreset endpoint. On a success status the stored user is marked logged out and
 * committed. Otherwise the server message, when present, becomes errorMessage for the handler.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordService extends BaseService {
	private static final String TAG = ForgotPasswordService.class
			.getSimpleName();
	private String email;

	public ForgotPasswordService(Context context, Handler handler, String email) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.email = email;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "useraccounts/requestpasswordreset";
	}

	@Override
	public String createRequest() {
		// The reset URL is the forgot_pass_link string resource with
		// "/user/password-reset/confirm/" appended directly.
		String link = context.getResources().getString(R.string.forgot_pass_link);
		link = link.concat("/user/password-reset/confirm/");

		JSONObject request = new JSONObject();
		try {
			request.put("emailaddress", email);
			// notify is sent as a JSON boolean true, not a string.
			request.put("notify", true);
			request.put("reseturl", link);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		try {
			// A malformed reply throws here and ends in the catch, returning false with no
			// message.
			JSONObject respObj = new JSONObject(serverResult);
			if (isResponseOk(serverResult)) {
				UserData userData = StoredData.getInstance(context)
						.getUserData();
				// Only the login flag changes; the other stored user fields stay as they were.
				userData.setLoggedIn(false);

				StoredData.setUserData(userData);
				StoredData.getInstance(context).commitUserData();

				return true;
			} else {
				if (respObj.has(TAG_SERVER_MESSAGE)) {
					errorMessage = respObj.getString(TAG_SERVER_MESSAGE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		return false;
	}
}
