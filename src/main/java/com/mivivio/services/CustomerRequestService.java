/*
 * Files a customer service request of the fixed type servicerequest for a transit and ticket
 * group, with a free-text comment. The request is posted as a form-style body to
 * /v2/customerservice/ on the API host. Success is read from a "result" field rather than through
 * isResponseOk. No errorMessage is ever set, so failures reach the handler without text.
 */
package com.mivivio.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRequestService extends BaseService {

    private static final String SUCCESS = "success";
    private static final String REQUEST_TYPE = "servicerequest";


    private String transitId;
    private String ticketGroupId;
    private String comment;

    public CustomerRequestService(Context context, Handler handler, String transitId, String ticketGroupId, String comment) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.transitId = transitId;
        this.ticketGroupId = ticketGroupId;
        this.comment = comment;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "/v2/customerservice/";
    }

    @Override
    public String createRequest() {
        // Only the comment is percent-encoded, so "late bus & cold" is sent as
        // "late%20bus%20%26%20cold"; both ids are inserted exactly as given.
        return "transitid=" + transitId
                + "&ticketgroupid=" + ticketGroupId
                + "&requesttype=" + REQUEST_TYPE
                + "&comment=" + Uri.encode(comment);
    }

    @Override
    public boolean processResponse(String serverResult) {
        boolean result = false;

        if (!Utilities.isNullOrEmpty(serverResult)) {
            try {
                JSONObject responseObject = new JSONObject(serverResult);

                // This must be an exact, case-sensitive match of "success"; a "status" field is
                // not consulted.
                if (responseObject.has("result") &&
                        responseObject.getString("result").equals(SUCCESS)) {
                    result = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
