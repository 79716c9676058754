/*
 * Links a username to this device through a REST GET on the web-service host. The device id and
 * username go into the URL path, and there is no request body. The XML reply is parsed by
 * RegisterDeviceUserNameParser. The call succeeds when parsing reports no error and the result
 * echoes the username or says "true".
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.RegisterDeviceUserNameParser;

public class RegisterDeviceUsernameService extends BaseService {

    private String username;

    /**
     * constructor
     * 
     * @param context
     * @param handler
     * @param username
     */
    public RegisterDeviceUsernameService(Context context, Handler handler, String username) {
        super(context, MyHttpClient.METHOD_GET, handler);
        this.username = username;
    }

    @Override
    public String getHost() {
        String host = "";

        host = Utilities.getWsHost(context);

        return host;
    }

    @Override
    public String getUri() {
        String uri = "";

        // Builds "Android+<deviceId>+<username>". Only the username is encoded: for example, "ann
        // smith" becomes "ann%20smith".
        String delimitedString = "Android+" + Utilities.getDeviceId(context) + "+" + Uri.encode(username);
        uri = "/MiviVioWS/REST/" + String.format("RegisterDeviceUserNameREST/%s", delimitedString);

        return uri;
    }

    @Override
    public String createRequest() {
        // Returning null means MyHttpClient writes no body; this service uses GET anyway.
        return null;
    }

    @Override
    public boolean processResponse(final String serverResult) {
        RegisterDeviceUserNameParser parser = new RegisterDeviceUserNameParser();
        Utilities.parseXml(serverResult, parser);
        // The username match is case-sensitive, while "true" matches in any casing.
        if (!parser.isErrored() && (parser.getResult().equals(username) || parser.getResult().equalsIgnoreCase("true"))) {
            return true;
        } else {
            return false;
        }
    }
}
