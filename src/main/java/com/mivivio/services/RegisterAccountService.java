/*
 * Creates a new account from email, password, first name and last name, and signs the user in with
 * the returned token. createRequest sends these four fields as a JSON POST body. processResponse
 * requires the server status to pass, a "result" object and a non-empty "authtoken". Only then
 * does it copy the account fields into the stored UserData and commit it. Unlike email login, a
 * failure leaves the stored user untouched and no login time is recorded.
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

public class RegisterAccountService extends BaseService {

    private static final String TAG = RegisterAccountService.class.getSimpleName();
    private String email;
    private String password;
    private String firstName;
    private String lastName;

    /**
     * constructor
     * 
     * @param context
     * @param handler
     * @param email
     * @param password
     * @param firstName 
     * @param lastName 
     */
    public RegisterAccountService(Context context, Handler handler, String email, String password, String firstName, String lastName) {
        // POST makes MyHttpClient write the JSON from createRequest as the request body.
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "useraccounts/add";
    }

    @Override
    public String createRequest() {
        // Builds {"emailaddress", "password", "firstname", "lastname"}. With org.json, a null
        // argument removes that key, so the field is left out.
        JSONObject request = new JSONObject();

        try {
            request.put("emailaddress", email);
            request.put("password", password);
            request.put("firstname", firstName);
            request.put("lastname", lastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    @Override
    public boolean processResponse(final String serverResult) {
        // Set to false by every branch that fails, so true means a non-empty token was stored.
        boolean result = true;
        MyLog.e(RegisterAccountService.class.getSimpleName(), "serverResult received");

        try {
            JSONObject respObj = new JSONObject(serverResult);
            // respObj is parsed before the status check, so a reply that is not JSON goes straight
            // to the catch block and returns false.
            if (BaseService.isResponseOk(serverResult)) {

                if (respObj.has("result")) {
                    JSONObject resultData = respObj.getJSONObject("result");
                    if (resultData.has("authtoken")) {
                        String authToken = resultData.getString("authtoken");
                        if (!TextUtils.isEmpty(authToken)) {
                            // Changes the stored user in place. Fields the server leaves out keep
                            // their earlier values.
                            UserData userData = StoredData.getInstance(context).getUserData();
                            userData.setAuthToken(authToken);
                            if (resultData.has("accountid")) {
                                userData.setAccountId(resultData.getString("accountid"));
                            }
                            // Starts empty so the first-name fallback has a value even when the
                            // server sends no emailaddress.
                            String emailAddress = "";
                            if (resultData.has("emailaddress")) {
                                emailAddress = resultData.getString("emailaddress");
                                userData.setEmail(emailAddress);
                            }
                            if (resultData.has("firstname")) {
                                userData.setFirstName(resultData.getString("firstname"));
                            } else {
                                if (emailAddress.contains("@")){
                                String stringArray[] = emailAddress.split("@");
                                userData.setFirstName(stringArray[0]);
                                }
                                else {
                                	userData.setFirstName(emailAddress);
                                }
                            }
                            
                            if (resultData.has("lastname")) {
                                userData.setLastName(resultData.getString("lastname"));
                            }
                            // Registration counts as an email login, so both social flags are
                            // cleared.
                            userData.setLoggedIn(true);
                            userData.setLoggedInFacebook(false);
                            userData.setLoggedInGoogle(false);

                            // email verified
                            if (resultData.has("emailverified")) {
                                String emailVerified = resultData.getString("emailverified");
                                // Any casing of "yes" sets verified, and any other value clears
                                // it. An absent key keeps the stored flag.
                                if (emailVerified.equalsIgnoreCase("yes")) {
                                    userData.setEmailVerified(true);
                                } else {
                                    userData.setEmailVerified(false);
                                }
                            }

                            // The user object is set first and then committed, so all the changes
                            // above are persisted at once.
                            StoredData.setUserData(userData);
                            StoredData.getInstance(context).commitUserData();
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                // Fills BaseService's errorMessage only when the status check fails and the server
                // sent a message.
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

        return result;
    }
}
