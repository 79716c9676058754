/*
 * Downloads the service schedule definitions with a GET on the API host and rewrites the local
 * service-day table from them. processResponse parses the reply as a JSON object and passes its
 * "result" array to setData. setData opens a ServiceDayDbAdapter, empties the table, inserts one
 * row per element and then closes the adapter. A reply without "result" leaves the table
 * unchanged.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceDayService extends BaseService {

    public GetServiceDayService(Context context, Handler responseHandler) {
        super(context, MyHttpClient.METHOD_GET, responseHandler);
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {

        return "service_schedules";
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String serverResult) {
        boolean result = false;
        JSONObject respObj;
        if (isResponseOk(serverResult)) {
            try {
                respObj = new JSONObject(serverResult);
                if (respObj.has("result")) {
                    result = setData(respObj.getJSONArray("result"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean setData(JSONArray respObj) {

        int responesObjArrayLength = respObj.length();
        int id;
        boolean active;
        boolean isTypeSpecific;
        int startSeconds;
        int serviceSeconds;
        int serviceSpan;
        String validDays;
        long created;
        long lastUpdated;

        boolean result = true;
        ServiceDayDbAdapter dbAdapter = new ServiceDayDbAdapter(context);
        dbAdapter.open();
        // The table is truncated before any element is read, so an empty array leaves it empty,
        // and a JSONException at element 3 leaves only rows 0 to 2.
        dbAdapter.truncateServiceDays();
        try {
            for (int i = 0; i < responesObjArrayLength; i++) {

                JSONObject jsonObject = respObj.getJSONObject(i);

                // Missing numeric fields default to 0.
                id = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
                // A flag is true only when its value is the integer 1; 0, 2 or a missing key give
                // false, and a non-numeric value throws JSONException.
                active = (jsonObject.has("active") && jsonObject.getInt("active") == 1) ? true : false;
                isTypeSpecific = (jsonObject.has("is_type_specific") && jsonObject.getInt("is_type_specific") == 1) ? true : false;
                startSeconds = jsonObject.has("start_seconds") ? jsonObject.getInt("start_seconds") : 0;
                serviceSeconds = jsonObject.has("service_seconds") ? jsonObject.getInt("service_seconds") : 0;
                serviceSpan = jsonObject.has("service_span") ? jsonObject.getInt("service_span") : 0;
                // validDays is always stored as null; it is not read from the reply.
                validDays = null;
                created = jsonObject.has("created") ? jsonObject.getLong("created") : 0;
                lastUpdated = jsonObject.has("updated") ? jsonObject.getLong("updated") : 0;


                // Arguments go in the order id, created, active, isTypeSpecific, serviceSeconds,
                // serviceSpan, startSeconds, validDays, lastUpdated, which differs from the parse
                // order, so keep it in step with addServiceDay's parameters.
                dbAdapter.addServiceDay(id, created, active, isTypeSpecific, serviceSeconds, serviceSpan, startSeconds, validDays, lastUpdated);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Closing in finally releases the database whether the loop finishes or throws.
            dbAdapter.close();
        }
        return result;
    }
}
