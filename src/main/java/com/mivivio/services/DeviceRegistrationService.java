/*
 * Registers a device to an account by posting account_id and device_id to device_registration. On
 * a success status, the reply's result object is turned into a RegisteredDevice and appended to
 * the registered-device list held by RuntimeData. This runs on BaseService's worker thread, so the
 * shared list is updated from that thread. A non-success status, a missing result or a parse error
 * returns false.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrationService extends BaseService {

    private static final String TAG = DeviceRegistrationService.class
            .getSimpleName();

    private static final String SUCCESS = "success";
    private String accountId;
    private String deviceId;

    public DeviceRegistrationService(Context context, Handler handler,
                                     String accountId, String deviceId) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.accountId = accountId;
        this.deviceId = deviceId;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "device_registration";
    }

    @Override
    public String createRequest() {
        JSONObject request = new JSONObject();
        try {
            request.put("account_id", accountId);
            request.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request.toString();
    }

    @Override
    public boolean processResponse(String serverResult) {
        // isResponseOk parses the reply on its own, so the JSON is parsed a second time here to
        // reach the result object.
        if (isResponseOk(serverResult)) {
            try {
                JSONObject responseObject = new JSONObject(serverResult);
                if (responseObject.has("result")) {
                    JSONObject resultData = responseObject
                            .getJSONObject("result");
                    return setData(resultData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Each absent field takes a default: "" for strings, false for flags and 0L for timestamps.
     */
    private boolean setData(JSONObject respObj) {
        try {
            List<RegisteredDevice> deviceRegistrations = RuntimeData.getInstance()
                    .getRegisteredDevices();

            RegisteredDevice rd = new RegisteredDevice();
            rd.setDeviceId(respObj.has("device_id") ? respObj.getString("device_id") : "");
            rd.setDeviceName(respObj.has("device_name") ? respObj.getString("device_name") : "");
            rd.setDeviceType(respObj.has("device_type") ? respObj.getString("device_type") : "");
            // Boolean.parseBoolean is applied to the string form, so "true" in any case gives true
            // and any other text gives false. getString also turns a JSON true into "true".
            rd.setActive(respObj.has("active") ? Boolean.parseBoolean(respObj.getString("active")) : false);
            rd.setTableID(respObj.has("id") ? respObj.getString("id") : "");
            rd.setIsPrimary(respObj.has("is_primary") ? Boolean.parseBoolean(respObj.getString("is_primary")) : false);
            // Timestamps are read as strings and parsed to long; for example "1700000000" becomes
            // 1700000000L.
            rd.setRegisteredDate(respObj.has("registered_timestamp") ? Long.parseLong(respObj.getString("registered_timestamp")) : 0L);
            rd.setLastUpdatedDate(respObj.has("updated_timestamp") ? Long.parseLong(respObj.getString("updated_timestamp")) : 0L);

            deviceRegistrations.add(rd);

            // The list is written back so RuntimeData holds the list that includes the new entry.
            RuntimeData.getInstance().setRegisteredDevices(deviceRegistrations);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}
