/*
 * Sends a stored-value debit for one ticket member and group, built like the credit request but
 * posted to "stored-value/debit". The constructor sets each field once. createRequest turns the
 * fields into a JSON object, and processResponse returns the result of isResponseOk on the raw
 * reply unchanged.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValueDebitService extends BaseService {
    private String groupID;
    private double value;
    private String memberID;

    private static final String TAG = StoredValueDebitService.class.getSimpleName();

    public StoredValueDebitService(Context context, Handler h, String ticketGroupId, String ticketMemberId, double v) {
        super(context, MyHttpClient.METHOD_POST, h);
        groupID = ticketGroupId;
        memberID = ticketMemberId;
        value = v;
    }

    @Override
    public String getHost() { return Utilities.getApiHost(context); }

    @Override
    public String getUri() { return "stored-value/debit"; }

    @Override
    public String createRequest() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("member_id", memberID);
            jObject.put("ticket_group_id", groupID);
            // A NaN or infinite value makes put throw; the catch still returns a body that lacks
            // "value".
            jObject.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyLog.e(TAG, jObject.toString());
        return jObject.toString();
    }

    @Override
    public boolean processResponse(String serverResponse) {
        // Nothing in the reply is read beyond this check, and no stored data is touched.
        return isResponseOk(serverResponse);
    }
}
