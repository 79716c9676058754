/*
 * Asks the API host to reset the password for one email address and, when the server reports
 * success, logs the user out locally. The constructor gives the base class the POST method and the
 * handler. The base class then works through getHost, getUri, createRequest and processResponse.
 * processResponse reads a JSON reply and writes either errorMessage or the stored user data.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordService extends BaseService {
    private static final String TAG = ResetPasswordService.class.getSimpleName();
    private String email;

    public ResetPasswordService(Context context, Handler h, String userEmail) {
        super(context, MyHttpClient.METHOD_POST, h);
        email = userEmail;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "/users/resetpassword/";
    }

    @Override
    public String createRequest() {
        // Uri.encode percent-escapes reserved characters in the form body, so "a+b" is sent as
        // "a%2Bb".
        return "email=" + Uri.encode(email);
    }

    @Override
    public boolean processResponse(String serverResult) {
        boolean success = false;
        try {
            JSONObject respObj = new JSONObject(serverResult);
            // A reply without a "success" key leaves success false, so it is handled as a failure.
            if (respObj.has("success"))
                success = respObj.getBoolean("success");
            if (!success) {
                if (respObj.has("message"))
                    errorMessage = respObj.getString("message");
            } else {
                UserData userData = StoredData.getInstance(context).getUserData();
                userData.setAuthToken("");
                userData.setLoggedIn(false);

                // The changed user data is staged on the shared store first and only then
                // committed, so the cleared token and logged-out flag persist.
                StoredData.setUserData(userData);
                StoredData.getInstance(context).commitUserData();
            }
        } catch (JSONException e) {
            // An unparseable reply returns false and leaves errorMessage as it was.
            MyLog.e(TAG, "JSONException: " + e.toString());
        }

        return success;
    }
}
