/*
 * Posts the device id, transit id, device type and app version to the messages endpoint, and
 * stores the returned message texts in RuntimeData. createRequest builds a form-style body, and
 * processResponse expects a JSON array of objects and keeps only their "message" strings.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesService extends BaseService {

	public GetMessagesService(Context context, Handler responseHandler) {
		super(context, MyHttpClient.METHOD_POST, responseHandler);
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "/v2/messages/";
	}

	@Override
	public String createRequest() {

		String version = "";
		try {
			// If the package lookup fails, version stays empty and the body ends in "appversion="
			// but is still returned.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Values are joined without URL encoding, giving for example
		// deviceid=abc&transitid=xyz&devicetype=android&appversion=1.2.
		return "deviceid=" + Utilities.getDeviceId(context) + "&transitid=" + context.getResources().getString(R.string.transit_id) + "&devicetype=android&appversion=" + version;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean result = false;
		if (!Utilities.isNullOrEmpty(serverResult)) {
			try {
				List<String> messages = new ArrayList<String>();
				JSONArray jsonArray = new JSONArray(serverResult);
				int arraySize = jsonArray.length();
				for (int i = 0; i < arraySize; i++) {
					JSONObject messageObj = jsonArray.getJSONObject(i);
					// Objects without a "message" key are skipped, so [{"message":"a"},{}] stores
					// just ["a"]; a non-object element throws, and then nothing is stored and
					// false is returned.
					if (messageObj.has("message")) {
						messages.add(messageObj.getString("message"));
					}
				}
				RuntimeData.getInstance().setAppMessages(messages);
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
