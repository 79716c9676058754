/*
 * Asks the web service which user is registered to this device, using a bodyless GET to the WS
 * host rather than the API host. The XML reply is parsed by CheckDeviceIdUserProfileParser.
 * Success means either the registered name matches the given username, or the registered name is
 * the bare device id, in which case the locally stored username is cleared.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.CheckDeviceIdUserProfileParser;

public class CheckDeviceUserService extends BaseService {

    private String username;

    public CheckDeviceUserService(Context context, Handler handler, String username) {
        super(context, MyHttpClient.METHOD_GET, handler);

        this.username = username;
    }

    @Override
    public String getHost() {
        return Utilities.getWsHost(context);
    }

    @Override
    public String getUri() {
        // With a device id of "abc", the URI becomes
        // "/MiviVioWS/REST/CheckDeviceIDUserProfileREST/Android+abc".
        String delimitedString = "Android+" + Utilities.getDeviceId(context);

        return WS_PATH + String.format("CheckDeviceIDUserProfileREST/%s", delimitedString);
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String serverResult) {
        // Starts as success; only a parse error or a different registered user turns it false.
        boolean result = true;

        CheckDeviceIdUserProfileParser parser = new CheckDeviceIdUserProfileParser();
        Utilities.parseXml(serverResult, parser);

        if (!parser.isErrored()) {
            String registeredUsername = parser.getResult();

            if (!registeredUsername.equals(username)) {
                String deviceId = Utilities.getDeviceId(context);
                // When the server holds only the device id, the "username" entry in the private
                // "MiviVio" preferences is blanked synchronously and the check still succeeds.
                if (registeredUsername.equals(deviceId)) {
                    SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
                    sp.edit().putString("username", "").commit();
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }
}
