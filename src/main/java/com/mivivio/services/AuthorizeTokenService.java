/*
 * Asks the API host to log a user in by posting an email address and an existing auth token to the
 * login endpoint, then rebuilds the stored user profile from the reply. BaseService sends the
 * request on a worker thread and passes the raw reply to processResponse. The boolean it returns
 * decides whether the handler is told of success. A valid reply with a non-empty token is copied
 * into the StoredData user and committed. Every other outcome replaces the stored user with a
 * fresh UserData, so a rejected token also logs the user out locally.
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

public class AuthorizeTokenService extends BaseService {
	private static final String TAG = AuthorizeTokenService.class
			.getSimpleName();
	private String username;
	private String authToken;

	public AuthorizeTokenService(Context context, Handler handler,
			String username, String authToken) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.username = username;
		this.authToken = authToken;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "useraccounts/login";
	}

	@Override
	public String createRequest() {
		JSONObject request = new JSONObject();
		try {
			request.put("emailaddress", username);
			request.put("authtoken", authToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		try {
			// Parsing comes first, so a malformed reply throws straight to the catch and reaches
			// the reset at the end without isResponseOk being consulted.
			JSONObject respObj = new JSONObject(serverResult);
			if (isResponseOk(serverResult)) {
				if (respObj.has("result")) {
					JSONObject resultData = respObj.getJSONObject("result");
					if (resultData.has("authtoken")) {
						String authToken = resultData.getString("authtoken");
						// An empty token counts as failure and falls through to the same reset as
						// a missing one.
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

							// A login through this endpoint always counts as an email login, so
							// both social login flags are cleared.
							userData.setLoggedIn(true);
							userData.setLoggedInFacebook(false);
							userData.setLoggedInGoogle(false);

							// The verified flag changes only when the server sends it; any value
							// other than "yes" in any letter case marks the email unverified.
							if (resultData.has("emailverified")) {
								if (resultData.getString("emailverified")
										.equalsIgnoreCase("yes")) {
									userData.setEmailVerified(true);
								} else {
									userData.setEmailVerified(false);
								}
							}

							StoredData.setUserData(userData);
							StoredData.getInstance(context).commitUserData();

							return true;
						}
					}
				}
			} else {
				// Only a non-success status stores the server message. A success reply that lacks
				// a token leaves errorMessage unset, so the handler gets a failure with no text.
				if (respObj.has(TAG_SERVER_MESSAGE)) {
					errorMessage = respObj.getString(TAG_SERVER_MESSAGE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e(TAG, "JSONException: " + e.toString());
		}

		// Every path that does not return true ends here, including the one that captured a server
		// message above, so the stored user is wiped and committed.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(context).commitUserData();

		return false;
	}
}
