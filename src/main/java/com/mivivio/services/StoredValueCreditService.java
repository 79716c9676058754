/*
 * Sends a stored-value credit for one ticket member and group to the API host. The constructor
 * fixes the POST method and the three request values. createRequest serialises them as one JSON
 * object. processResponse reports success only through isResponseOk and reads nothing else from
 * the reply.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValueCreditService extends BaseService {
    private String groupID;
    private double valueToAdd;
    private String memberID;

    private static final String TAG = StoredValueDebitService.class.getSimpleName();

    public StoredValueCreditService(Context context, Handler h, String ticketGroupId, String ticketMemberId, double value) {
        super(context, MyHttpClient.METHOD_POST, h);
        groupID = ticketGroupId;
        memberID = ticketMemberId;
        valueToAdd = value;
    }

    @Override
    public String getHost() { return Utilities.getApiHost(context); }

    @Override
    public String getUri() { return "stored-value/credit"; }

    @Override
    public String createRequest() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("member_id", memberID);
            jObject.put("ticket_group_id", groupID);
            // put with a double throws JSONException for NaN or infinity; the catch below then
            // lets the body go out without a "value" key.
            jObject.put("value", valueToAdd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyLog.e(TAG, jObject.toString());
        // A value of 2.5 appears in the body as "value":2.5 next to the two ID strings.
        return jObject.toString();
    }

    @Override
    public boolean processResponse(String serverResponse) {
        boolean success = false;

        // Success depends only on isResponseOk; no local state changes here.
        if (isResponseOk(serverResponse))
            success = true;

        return success;
    }
}
