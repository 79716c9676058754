/*
 * Signs a user in with email and password and, on success, saves the returned account details as
 * the stored user. The request is a POST whose JSON body is built by createRequest.
 * processResponse then moves through nested checks: the server status, then a "result" object,
 * then a non-empty "authtoken". Only when all of them pass are the account fields copied into the
 * stored UserData and committed. Any failure, including a JSON parse error, replaces the stored
 * user with a blank UserData, so a failed login also drops the previous session.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends BaseService {
	
	private static final String TAG = LoginService.class.getSimpleName();

	/**
	 * Held only so createRequest can put them into the request body, unchanged.
	 */
	private String email;
	private String password;
	
    /**
     * constructor
     * @param context
     * @param handler
     * @param email
     * @param password
     */
    public LoginService(Context context, Handler handler, String email, String password) {
        // METHOD_POST sends this through MyHttpClient's POST branch, which writes the
        // createRequest string as the body.
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
        this.password = password;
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
        // Builds {"emailaddress": ..., "password": ...}. With org.json, putting a null value
        // removes the key, so a null argument leaves that field out instead of sending null.
        JSONObject request = new JSONObject();
        
        try {
            request.put("emailaddress", email);
            request.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return request.toString();
    }
    
    
    @Override
    public boolean processResponse(final String serverResult) {
        // Starts true, and every branch that fails sets it to false, so only the full success path
        // returns true.
        boolean result = true;
        MyLog.e(LoginService.class.getSimpleName(), "serverResult received");
        
        try {
            JSONObject respObj = new JSONObject(serverResult);
            // isResponseOk is given the raw string, not respObj. respObj is still parsed first, so
            // a non-JSON reply jumps to the catch block before the status is checked.
            if (BaseService.isResponseOk(serverResult)) {
                
                if (respObj.has("result")) {
                    JSONObject resultData = respObj.getJSONObject("result");
                    if (resultData.has("authtoken")) {
                        String authToken = resultData.getString("authtoken");
                        // An empty token counts as a failure, the same as a missing one.
                        if(!TextUtils.isEmpty(authToken)){
                            // Takes the currently stored user and changes it in place. Fields the
                            // server leaves out, such as lastname, keep whatever value was stored
                            // before.
                            UserData userData = StoredData.getInstance(context).getUserData();
                            userData.setAuthToken(authToken);
                            // Starts empty so the first-name fallback below still works when the
                            // server sends no emailaddress.
                            String emailAddress = ""; 
                            if (resultData.has("accountid")) {
                            	userData.setAccountId(resultData.getString("accountid"));
                            }
                            if (resultData.has("emailaddress")) {
                            	emailAddress = resultData.getString("emailaddress");
                            	userData.setEmail(emailAddress);
                            }
                            if (resultData.has("firstname")) {
                            	userData.setFirstName(resultData.getString("firstname"));
                            } else {
                            	// get mail address from server , split into string , take whatever before "@"
                            	String stringArray[] = emailAddress.split("@");
                            	userData.setFirstName(stringArray[0]);
                            }
                            if (resultData.has("lastname")) {
                            	userData.setLastName(resultData.getString("lastname"));
                            }
                            // Email login marks the user as logged in and clears both social-login
                            // flags.
                            userData.setLoggedIn(true);
                            userData.setLoggedInFacebook(false);
                            userData.setLoggedInGoogle(false);
                            
                            // email verified
                            if (resultData.has("emailverified")) {
                            	 String emailVerified = resultData.getString("emailverified");
                            	 // Any casing of "yes" counts as verified, and any other value
                            	 // counts as unverified. If the key is absent, the previous flag
                            	 // is kept.
                            	 if (emailVerified.equalsIgnoreCase("yes")) {
                            		 userData.setEmailVerified(true);
                            	 } else {
                            		 userData.setEmailVerified(false);
                            	 }
                            }
                            
                            // Records the moment this login succeeded, in the device's default
                            // time zone.
                            Calendar now = Calendar.getInstance();
                            userData.setLoggedInDateTime(now);
                            
                            // The user object is set first and then committed, so the commit
                            // persists the object that was just updated.
                            StoredData.setUserData(userData);
                            StoredData.getInstance(context).commitUserData();
                        } else {
                            result = false;
                        }
                    } else {
                        result = false; 
                    }
                } 
                  else {
                    result = false;
                } 
            } else {
                // errorMessage is inherited from BaseService and is filled only when the server
                // reports a failed status together with a message.
                if (respObj.has("message")) {
                    errorMessage = respObj.getString("message");
                }
                result = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "JSONException: " + e.toString());
            result = false;
        } 
        
        // On any failure the stored user is replaced by a fresh UserData and committed. This wipes
        // the token and the login flags from an earlier session.
        if(!result){
            UserData userData = new UserData();
            StoredData.setUserData(userData);
            StoredData.getInstance(context).commitUserData();
        }
        
        return result;
    }
    
}
