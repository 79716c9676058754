/*
 * Signs a user in through a social network and stores the returned auth token. createRequest
 * builds a URL-encoded form string from the email, the network name, the social id and the social
 * data. It also adds a transit id taken from app resources. processResponse accepts only a reply
 * with "success" set to true and a "data.authtoken". It then marks the stored user as logged in
 * and sets the flag for the matching network. For Google it also takes the first name from the
 * social data JSON.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSocialService extends BaseService {
    
    private static final String URI = "/users/sociallogin/";
    /**
     * Compared with socialNetwork using exact, case-sensitive equals. A network string matching
     * neither constant still logs in, but sets no network flag.
     */
    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";
    
    private static final String TAG = LoginSocialService.class.getSimpleName();
    private String email;
	private String socialNetwork;
	private String socialData;
	/**
	 * socialData is sent URL-encoded, and for Google it is parsed again as JSON in
	 * processResponse.
	 */
	private String socialId;
    /**
     * constructor
     * @param context
     * @param handler
     */
    public LoginSocialService(Context context, Handler handler, String email, String socialNetwork,  String socialId, String socialData) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
        this.socialNetwork = socialNetwork;
        this.socialId = socialId;
        this.socialData = socialData;
    }

    @Override
    public String getHost() {
       return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    public String createRequest() {
    	String encodedSocialData = "";
		try {
			// URLEncoder turns spaces into "+", while the other fields go through Uri.encode,
			// which uses "%20". If encoding fails, socialdetails is sent empty.
			encodedSocialData = URLEncoder.encode(socialData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	String request =  "email="+Uri.encode(email)+"&socialtype="+socialNetwork+"&socialid="+Uri.encode(socialId)+"&socialdetails="+encodedSocialData+"&transitid="+context.getResources().getString(R.string.transit_id);
        return request.toString();
    }
    
    
	@Override
	public boolean processResponse(final String serverResult) {
		boolean result = true;
		MyLog.e("SOCIAL", "resp received");
		try {
			JSONObject respObj = new JSONObject(serverResult);
			// A missing "success" key is treated the same as false.
			boolean success = false;

			if (respObj.has("success")) {
				success = respObj.getBoolean("success");
			}

			if (success) {

				if (respObj.has("data")) {
					JSONObject responseData = respObj.getJSONObject("data");
					if (responseData.has("authtoken")) {

						String authToken = responseData.getString("authtoken");

						// Updates the stored user in place. Unlike email login, this does not
						// check for an empty token and does not reset the stored user on failure.
						UserData userData = StoredData.getInstance(context).getUserData();
						userData.setAuthToken(authToken);
						// The email stored is the one the caller passed in, not one returned by
						// the server.
						userData.setEmail(email);
						userData.setLoggedIn(true);

						if (socialNetwork.equals(FACEBOOK)) {
							userData.setLoggedInFacebook(true);
						} 
						else if (socialNetwork.equals(GOOGLE)) {
							userData.setLoggedInGoogle(true);
							// For Google, socialData must be a JSON object. If it is not, the
							// JSONException is caught below and the call returns false before
							// anything is committed. A missing "given_name" gives an empty first
							// name.
							JSONObject jObj = new  JSONObject(socialData);
							String givenName = jObj.optString("given_name");
							userData.setFirstName(givenName);
						}

						// The user object is set first and then committed, so the updated flags
						// and token are persisted together.
						StoredData.setUserData(userData);
						StoredData.getInstance(context).commitUserData();
					} else {
						result = false;
					}
				} 
				else {
					result = false;
					
				}
			} else {
				if (respObj.has("message")) {
					errorMessage = respObj.getString("message");
				}
				result = false;
			}

		} catch (JSONException e) {
			
			MyLog.e(TAG, "JSONException: " + e.toString());
			result = false;
		}

		return result;

	}

    
}
