/*
 * Fetches the user profile for an OAuth access token with a GET and stores the raw reply text in
 * RuntimeData without parsing it.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;

public class GetGoogleAccountInfoService extends BaseService {

	private static final String HOST = "www.googleapis.com";
	private static final String URI = "/oauth2/v1/userinfo?access_token=";

	private String authToken;

	public GetGoogleAccountInfoService(Context context, Handler responseHandler, String authToken) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
		this.authToken = authToken;
	}

	@Override
	public String getHost() {
		return HOST;
	}

	@Override
	public String getUri() {
		// The token is appended to the query string without escaping, so it must already be
		// URL-safe.
		return URI + authToken;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		
		boolean result = false;
		
		// Success depends only on the body being non-empty; its content is not inspected.
		if (!Utilities.isNullOrEmpty(serverResult)) {
			RuntimeData.getInstance().setGoogleAccountInfo(serverResult);
			result = true;
		}
		
		return result;
	}
}
