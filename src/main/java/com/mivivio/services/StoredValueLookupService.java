/*
 * Looks up the stored-value amount for one ticket member and group and copies it into the locally
 * stored tickets. createRequest posts the two IDs as JSON. processResponse reads
 * result.ticketamount and sets it on each stored ticket whose group ID and member ID both match.
 * It then stages and commits the whole ticket list so the new amount persists.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValueLookupService extends BaseService {
    private String groupID;
    private String memberID;

    private static final String TAG = StoredValueDebitService.class.getSimpleName();

    /**
     * Separate from the inherited context; getHost and processResponse in this class read this
     * field, which the constructor sets.
     */
    private Context context;

    public StoredValueLookupService(Context context, Handler h, String ticketGroupId, String ticketMemberId) {
        super(context, MyHttpClient.METHOD_POST, h);
        groupID = ticketGroupId;
        memberID = ticketMemberId;
        this.context = context;
    }

    @Override
    public String getHost() { return Utilities.getApiHost(context); }

    @Override
    public String getUri() { return "stored-value/lookup"; }

    @Override
    public String createRequest() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("member_id", memberID);
            jObject.put("ticket_group_id", groupID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyLog.e(TAG, jObject.toString());
        return jObject.toString();
    }

    @Override
    public boolean processResponse(String serverResponse) {
        MyLog.e(GetTicketsService.class.getSimpleName(), "res: " + serverResponse);
        if (isResponseOk(serverResponse)) {
            try {
                JSONObject respObj = new JSONObject(serverResponse);
                // A reply without "result" stores nothing, yet the method still returns true
                // below.
                if (respObj.has("result")) {
                    JSONObject result = respObj.getJSONObject("result");

                    // getDouble throws JSONException when the key is missing or not numeric, so
                    // the catch leads to false and no ticket is changed.
                    double ticketAmount = result.getDouble("ticketamount");

                    List<Ticket> temporaryTickets = StoredData.getInstance(context).getTickets();

                    for(Ticket ticket: temporaryTickets){
                        if (ticket.getTicketGroupId().equals(groupID) && ticket.getMemberId().equals(memberID) ){
                            // Narrowed to float, so an amount such as 12.345678901 is kept as
                            // about 12.345679.
                            ticket.setTicketAmount((float)ticketAmount);
                            MyLog.e(TAG, "The tickets Amount is " + ticket.getTicketAmount());
                        }
                    }
                    //now we have to save the tickets again and commit them
                    StoredData.setTickets(temporaryTickets);
                    StoredData.getInstance(context).commitTickets();

                }
                return true;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return false;    }
}
