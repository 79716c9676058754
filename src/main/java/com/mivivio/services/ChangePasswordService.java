/*
 * Changes the account password by posting the auth token, account id, email and new password to
 * the changepassword endpoint. On a success status the stored user is only marked logged in and
 * committed; the reply's body beyond its status is not read. On failure the server message, when
 * present, is copied into errorMessage for BaseService to pass to the handler.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordService extends BaseService {
	private static final String TAG = ChangePasswordService.class
			.getSimpleName();
	private String authToken;
	private String accountId;
	private String email;
	private String newPassword;

	public ChangePasswordService(Context context, Handler handler,
			String authToken, String accountId, String email,
			String newPassword) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.authToken = authToken;
		this.accountId = accountId;
		this.email = email;
		this.newPassword = newPassword;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "useraccounts/changepassword";
	}

	@Override
	public String createRequest() {
		JSONObject request = new JSONObject();
		try {
			request.put("authtoken", authToken);
			request.put("accountid", accountId);
			request.put("emailaddress", email);
			// The new password goes under new_password, while the email uses the same emailaddress
			// key as the other account calls.
			request.put("new_password", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		try {
			// A malformed reply throws here, so the method returns false with no error message.
			JSONObject respObj = new JSONObject(serverResult);
			if (isResponseOk(serverResult)) {
				// Other stored fields, including the auth token, are left as they were.
				UserData userData = StoredData.getInstance(context)
						.getUserData();
				userData.setLoggedIn(true);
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
