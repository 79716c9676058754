/*
 * Uploads queued ticket activation events to the API in one POST and reports back whether the
 * queue is now empty. IntentService runs onHandleIntent on its worker thread. onHandleIntent
 * snapshots the stored queue and, when online, sends it as a JSON array built by createRequest. An
 * accepted reply drops only the sent entries from the stored queue. A Messenger in the extras
 * under KEY_MESSENGER then receives RESULT_OK if the queue is empty, or RESULT_FIRST_USER if not.
 */
package com.mivivio.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketSyncService extends IntentService {
    private static final String URI = "ticketevents/add";
    /**
     * Extras key for the Messenger that receives the result message.
     */
    public static final String KEY_MESSENGER = "messenger";

    private static final String TAG = TicketSyncService.class.getSimpleName();

    public TicketSyncService() {
        super("TicketSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Ticket> ticketQueue = StoredData.getInstance(this).getTicketsQueue();

        if (Utilities.isOnline(this)) {
            String response = "";

            // An empty queue skips the request, and the reply below then carries RESULT_OK.
            if (ticketQueue.size() > 0) {
                try {
                    MyHttpClient client = new MyHttpClient();
                    response = client.processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this), URI, Utilities.getHeaders(this), createRequest(ticketQueue));
                } catch (Exception ex) {
                    // Exceptions are only logged; response keeps its empty initial value for the
                    // check below.
                    MyLog.e(TAG, "onHandleIntent() Exception: " + ex);
                }

                if (BaseService.isResponseOk(response)) {
                    // remove only what was sent: tickets may have been queued while the request was on its way
                    List<Ticket> queued = StoredData.getInstance(this).getTicketsQueue();
                    // This assumes the sent tickets sit at the head of the queue: with three sent
                    // and five now queued, entries 3 and 4 are kept in order and 0 to 2 are
                    // dropped.
                    StoredData.setTicketsQueue(new ArrayList<Ticket>(queued.subList(ticketQueue.size(), queued.size())));
                    StoredData.getInstance(this).commitTicketsQueue();
                }
            }
        }

        // The reply goes out even when offline or after a failed upload, as long as a Messenger
        // was passed.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get(KEY_MESSENGER);
            if (messenger != null) {
                Message msg = Message.obtain();

                // The size is read after any removal, so RESULT_FIRST_USER means events are still
                // waiting to be sent.
                if (StoredData.getInstance(this).getTicketsQueueSize() == 0) {
                    msg.arg1 = Activity.RESULT_OK;
                } else {
                    msg.arg1 = Activity.RESULT_FIRST_USER;
                }

                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String createRequest(List<Ticket> ticketQueue) {
        JSONArray jArray = new JSONArray();

        try {
            UserData userData = StoredData.getInstance(this).getUserData();

            // A missing account ID is sent as an empty reportuserid rather than left out.
            String accId = "";
            if (!TextUtils.isEmpty(userData.getAccountId())) {
                accId = userData.getAccountId();
            }

            for (int i = 0, size = ticketQueue.size(); i < size; ++i) {
                Ticket ticket = ticketQueue.get(i);

                JSONObject jObject = new JSONObject();

                jObject.put("ticketgroupid", ticket.getTicketGroupId());
                jObject.put("memberid", ticket.getMemberId());

                // Milliseconds are divided by 1000 with truncation, so 90500 ms becomes 90.
                jObject.put("eventdatetime", ticket.getActivationDateTime().getTimeInMillis() / 1000);
                String eventType = ticket.getEventType();
                jObject.put("eventtype", eventType);
                // Only "flag_time" gets the discrepancy text; every other event type is described
                // as an activation.
                if (eventType.equals("flag_time")) {
                    jObject.put("eventdetail", "Activation attempt had timestamp discrepancy");
                } else {
                    jObject.put("eventdetail", "Ticket activated");
                }
                jObject.put("eventlat", ticket.getEventLat());
                jObject.put("eventlon", ticket.getEventLng());

                jObject.put("reportdevicetype", "app");
                jObject.put("reportdeviceid", Utilities.getDeviceId(this));
                jObject.put("reportuserid", accId);

                jObject.put("transitid", Utilities.getTransitId(this));

                jArray.put(jObject);
            }

        } catch (JSONException e) {
            // A JSONException ends the loop, and the array built so far is returned.
            e.printStackTrace();
        }

        return jArray.toString();
    }
}
