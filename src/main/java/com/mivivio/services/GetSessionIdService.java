/*
 * Requests a new session id for this device with a GET whose path carries the platform name, IP
 * address and device id. It then URL-encodes the id from the XML reply and saves it in the
 * "MiviVio" shared preferences under "sessionId".
 */
package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.GenerateSessionIdParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GetSessionIdService extends BaseService {

	public GetSessionIdService(Context context, Handler responseHandler) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		return "/MiviVioWS/REST/" + String.format("GenerateSessionID/Android/%s/%s", Utilities.getIpAddress(context), Utilities.getDeviceId(context));

    }

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		
		GenerateSessionIdParser generateSessionIdParser = new GenerateSessionIdParser();
		
		boolean result = false;
		
		Utilities.parseXml(serverResult, generateSessionIdParser);
		
		if (!generateSessionIdParser.isErrored()) {

			String sessionId = generateSessionIdParser.getSessionId();
			String encodedSessionId = "";
			
			try {
				// Encoding turns, for example, "a b+c" into "a+b%2Bc"; if the charset were
				// rejected, the empty default would be saved instead.
				encodedSessionId = URLEncoder.encode(sessionId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
			// commit writes synchronously before success is reported, and a parse error skips this
			// save, keeping the earlier id.
			sp.edit().putString("sessionId", encodedSessionId).commit();

			result = true;
		}

		return result;
	}
}
