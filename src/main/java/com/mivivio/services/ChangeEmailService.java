/*
 * Changes the account email by posting the account id, the new address and the current password to
 * the update endpoint, then refreshes the stored user from the reply. Success needs isResponseOk
 * plus a result object with a non-empty authtoken. In that case the token, id, email, names, login
 * flags and verified flag are copied into the StoredData user and committed. Unlike login, a
 * failure leaves the stored user untouched and sets no errorMessage, so the handler's failure
 * message carries no text.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailService extends BaseService {
	private static final String TAG = ChangePasswordService.class
			.getSimpleName();
	private String accountId;
	private String newEmail;
	private String password;

	public ChangeEmailService(Context context, Handler handler,
			String accountId, String password, String newEmail) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.accountId = accountId;
		this.password = password;
		this.newEmail = newEmail;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "useraccounts/update";
	}

	@Override
	public String createRequest() {
		JSONObject request = new JSONObject();
		try {
			request.put("accountid", accountId);
			request.put("emailaddress", newEmail);
			request.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		// Only the reply length is logged, at error level, before any parsing.
		MyLog.e("ChangeEmailService", "res received, length: "
				+ (serverResult == null ? 0 : serverResult.length()));
		try {
			// A malformed reply throws here and ends in the catch, returning false.
			JSONObject respObj = new JSONObject(serverResult);
			if (isResponseOk(serverResult)) {
				if (respObj.has("result")) {
					JSONObject resultData = respObj.getJSONObject("result");
					if (resultData.has("authtoken")) {
						String authToken = resultData.getString("authtoken");
						if (!TextUtils.isEmpty(authToken)) {
							UserData userData = StoredData.getInstance(context)
									.getUserData();
							userData.setAuthToken(authToken);
							if (resultData.has("accountid"))
								userData.setAccountId(resultData
										.getString("accountid"));

							String emailAddress = "";
							if (resultData.has("emailaddress")) {
								emailAddress = resultData
										.getString("emailaddress");
								userData.setEmail(emailAddress);
							}

							if (resultData.has("firstname"))
								userData.setFirstName(resultData
										.getString("firstname"));
							else
								userData.setFirstName(emailAddress.split("@")[0]);

							if (resultData.has("lastname"))
								userData.setLastName(resultData
										.getString("lastname"));

							// The account is marked as logged in by email, and both social login
							// flags are cleared.
							userData.setLoggedIn(true);
							userData.setLoggedInFacebook(false);
							userData.setLoggedInGoogle(false);

							// The verified flag changes only when present; anything other than
							// "yes" in any case means unverified.
							if (resultData.has("emailverified")) {
								if (resultData.getString("emailverified")
										.equalsIgnoreCase("yes")) {
									userData.setEmailVerified(true);
								} else {
									userData.setEmailVerified(false);
								}
							}

							// The user is set and then committed, so the change persists beyond
							// the running process.
							StoredData.setUserData(userData);
							StoredData.getInstance(context).commitUserData();

							return true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		// Reached on a non-success status, a missing result or token, an empty token, or a parse
		// error.
		return false;

	}
}
