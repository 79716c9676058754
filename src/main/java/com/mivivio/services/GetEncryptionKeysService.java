package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEncryptionKeysService extends BaseService {

    /**
     * Holds the same Context that is passed to super.
     */
    private Context context;

    public GetEncryptionKeysService(Context context, Handler responseHandler) {
        super(context, MyHttpClient.METHOD_GET, responseHandler);
        this.context = context;
    }


    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "encryption-keys";
    }

    @Override
    public String createRequest() {

        // The body carries only the transit id. If put throws, the body is sent as "{}".
        JSONObject request = new JSONObject();
        try {
            request.put("transitid", Utilities.getTransitId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }


    @Override
    public boolean processResponse(String serverResult) {
        boolean result = false;
        JSONObject jsonObject;
        if (isResponseOk(serverResult)) {

            try {
                jsonObject = new JSONObject(serverResult);
                if (jsonObject.has("result")) {
                    result = setData(jsonObject.getJSONArray("result"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each entry replaces any stored set with the same id by deleting and then inserting. Rows
     * written before a JSONException remain; the exception only turns the result to false.
     */
    private boolean setData(JSONArray respObj) {
        int counter;
        EncryptionSetDbAdapter dbAdapter = null;
        int responesObjArrayLength;
        JSONObject data;
        boolean result = true;

        try {
            responesObjArrayLength = respObj.length();
            dbAdapter = new EncryptionSetDbAdapter(context);
            dbAdapter.open();
            for (counter = 0; counter < responesObjArrayLength; counter++) {

                data = respObj.getJSONObject(counter);

                // An entry without "id" skips the delete. The insert then throws on getInt("id"),
                // which ends the loop.
                if (data.has("id")) {
                    dbAdapter.deleteEncryptionSetById(data.getInt("id"));
                }
                dbAdapter.insertEncryptionSet(
                        data.getInt("id"),
                        data.getInt("transitId"),
                        data.getString("algorithm"),
                        data.getString("publicKey"),
                        data.getString("initializationVector"),
                        data.getString("validFrom"),
                        data.getString("validUntil"),
                        data.getString("created")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The adapter is closed on both success and failure.
            dbAdapter.close();
        }
        return result;
    }
}
