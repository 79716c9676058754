/*
 * Builds the host and path for a request that creates a session, and pulls the new session ID from
 * the XML reply.
 */
package com.mivivio.services;

import android.content.Context;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.GenerateSessionIdParser;

public class GenerateSessionId {

    public static String getHost(Context context) {
        return Utilities.getWsHost(context);
    }

    public static String getUri(String ipAddress, String deviceId) {
        return BaseService.WS_PATH + String.format("GenerateSessionID/%s/%s/%s", "Android", ipAddress, deviceId);
    }

    public static String processResponse(String serverResult) {
        GenerateSessionIdParser parser = new GenerateSessionIdParser();
        Utilities.parseXml(serverResult, parser);
        // A parse error yields null rather than an exception, so callers must null-check the
        // result.
        return !parser.isErrored() ? parser.getSessionId() : null;
    }
}
