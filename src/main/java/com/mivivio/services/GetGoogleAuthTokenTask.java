/*
 * Fetches a Google auth token for one account and scope as a background task, publishing the
 * token, or the intent needed for user recovery, through the shared RuntimeData singleton.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GetGoogleAuthTokenTask extends BaseTask {

	private String email;
	private String scope;
	
	public GetGoogleAuthTokenTask(Context context, Handler responseHandler, String email, String scope) {
		super(context, responseHandler);
		this.email = email;
		this.scope = scope;
	}
	

	@Override
	public boolean runInBackground() {
		
		// Stays empty when any exception is caught, so the check below fails and the method
		// returns false.
		String token = ""; 
		
		try {
			token = GoogleAuthUtil.getToken(context, email, scope);
		} catch (UserRecoverableAuthException e) {
			// Kept so a caller can start the intent for user consent; this path still returns
			// false.
			RuntimeData.getInstance().setGoogleIntent(e.getIntent());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GoogleAuthException e) {
			e.printStackTrace();
		}
		
		boolean result = false;
		
		if(!Utilities.isNullOrEmpty(token)) {
			RuntimeData.getInstance().setGoogleAuthToken(token);
			result = true;
		}
		
		return result;
	}
}
