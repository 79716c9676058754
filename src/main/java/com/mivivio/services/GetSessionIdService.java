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
		super(context, 0, responseHandler);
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
		
		GenerateSessionIdParser generateDeviceIdParser = new GenerateSessionIdParser();
		
		boolean result = false;
		
		Utilities.parseXml(serverResult, generateDeviceIdParser);
		
		if (!generateDeviceIdParser.isErrored()) {

			String sessionId = generateDeviceIdParser.getSessionId();
			String encodedSessionId = "";
			
			try {
				encodedSessionId = URLEncoder.encode(sessionId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
			sp.edit().putString("sessionId", encodedSessionId).commit();

			result = true;
		}

		return result;
	}
}
