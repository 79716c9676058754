/*
 * Builds the host and path for a request that checks whether a session exists, and turns the XML
 * reply into a boolean.
 */
package com.mivivio.services;

import android.content.Context;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.SessionIdExistsParser;

public class CheckSessionId {

    public static String getHost(Context context) {
        return Utilities.getWsHost(context);
    }

    public static String getUri(String sessionId, String ipAddress) {
        return BaseService.WS_PATH + String.format("SessionIDExistsREST/%s/Android/%s", sessionId, ipAddress);
    }

    public static boolean processResponse(String serverResult) {
        SessionIdExistsParser parser = new SessionIdExistsParser();
        Utilities.parseXml(serverResult, parser);
        // A parse error yields false, so a failed reply reads the same as a missing session.
        return !parser.isErrored() ? parser.sessionIDExists() : false;
    }
}
