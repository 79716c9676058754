/*
 * Looks up the devices registered to an account with a GET on the API host and replaces
 * RuntimeData's registered-device list with the reply's contents. processResponse checks the reply
 * with isResponseOk, parses it as a JSON object and hands its "result" array to setData, which
 * maps each element to a RegisteredDevice. A reply without "result" returns false and stores
 * nothing.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceRegistrationStatusService extends BaseService {

	private String accountId;

	public GetDeviceRegistrationStatusService(Context context, Handler responseHandler, String accountId) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
		this.accountId = accountId;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		// No leading slash is added, and the account id is appended exactly as given.
		return "device_registration/" + this.accountId;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean result = false;
		JSONObject jsonObject;
		if (isResponseOk(serverResult)) {

			try {
				jsonObject = new JSONObject(serverResult);
				if(jsonObject.has("result")) {

					result = setData(jsonObject.getJSONArray("result"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Missing keys fall back to defaults: empty string for text, false for flags, 0 for
	 * timestamps. Flags and timestamps are read as strings and parsed, so "true" gives true, "yes"
	 * gives false, and a non-numeric timestamp throws NumberFormatException, which this catch does
	 * not handle.
	 */
	private boolean setData(JSONArray respObj) {
    	try {
	    	List<RegisteredDevice> deviceRegistrations = new ArrayList<RegisteredDevice>();
	    	int responesObjArrayLength = respObj.length();
		    for(int i = 0; i < responesObjArrayLength; i++) {
		    	RegisteredDevice rd = new RegisteredDevice();
				JSONObject data = respObj.getJSONObject(i);
				rd.setDeviceId((data.has("device_id")) ? data.getString("device_id") : "");
				rd.setDeviceName((data.has("device_name")) ? data.getString("device_name") : "");
				rd.setDeviceType((data.has("device_type")) ? data.getString("device_type") : "");
				rd.setActive((data.has("active")) ? Boolean.parseBoolean(data.getString("active")) : false);
				rd.setTableID((data.has("id")) ? data.getString("id") : "");
				rd.setIsPrimary((data.has("is_primary")) ? Boolean.parseBoolean(data.getString("is_primary")) : false);
				rd.setRegisteredDate((data.has("registered_timestamp")) ? Long.parseLong(data.getString("registered_timestamp")) : 0);
				rd.setLastUpdatedDate((data.has("updated_timestamp")) ? Long.parseLong(data.getString("updated_timestamp")) : 0);
				deviceRegistrations.add(rd);
			}
		    // The list is stored only after every element has been read, so a JSONException midway
		    // leaves the old list in place and returns false; an empty array stores an empty list.
		    RuntimeData.getInstance().setRegisteredDevices(deviceRegistrations);
    	} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
        
        return true;
    }
}
