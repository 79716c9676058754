/*
 * Fetches the recorded events for one ticket group and member and publishes them as the in-memory
 * list of ticket events. The group id and member id given to the constructor become the last two
 * path segments of a GET request. processResponse accepts only a reply that passes
 * BaseService.isResponseOk and carries a "result" array, then setData turns each array element
 * into a TicketEvent.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.TicketEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketEventService extends BaseService {

	private String m_ticketGroupId;
	private String m_memberId;
	
	public GetTicketEventService(Context c, Handler h, String ticketGroupId, String memberId) {
		super(c, MyHttpClient.METHOD_GET, h);
		m_ticketGroupId = ticketGroupId;
		m_memberId = memberId;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		// For example, group "G7" and member "M3" produce the path "ticketevents/G7/M3".
		return "ticketevents/" + m_ticketGroupId + "/" + m_memberId;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		if (BaseService.isResponseOk(serverResult)) {
			try {
				JSONObject respObj = new JSONObject(serverResult);
				// A valid reply without a "result" array returns false and leaves the stored
				// events unchanged.
				if (respObj.has("result")) {
					JSONArray ticketEventArray = respObj.getJSONArray("result");
					return setData(ticketEventArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean setData(JSONArray respObj) {
		// ret starts as true, so an empty array stores an empty list and still reports success.
		boolean ret = true;
		try {
			List<TicketEvent> ticketEvents = new ArrayList<TicketEvent>();
			int numTickets = respObj.length();
			for (int i = 0; i < numTickets; i++) {
				TicketEvent te = new TicketEvent();
				JSONObject obj = respObj.getJSONObject(i);
				// Every field is optional: a missing key leaves that TicketEvent property at its
				// default, while a key that is present but of the wrong type throws.
				if (obj.has("createddatetime")) {
					te.setCreatedDateTime(obj.getDouble("createddatetime"));
				}
				if (obj.has("eventdatetime")) {
					te.setEventDateTime(obj.getDouble("eventdatetime"));
				}
				if (obj.has("eventdetail")) {
					te.setEventDetail(obj.getString("eventdetail"));
				}
				if (obj.has("eventlat")) {
					te.setEventLat(obj.getDouble("eventlat"));
				}
				if (obj.has("eventlon")) {
					te.setEventLng(obj.getDouble("eventlon"));
				}
				if (obj.has("eventtype")) {
					te.setEventType(obj.getString("eventtype"));
				}
				if (obj.has("memberid")) {
					te.setMemberId(obj.getString("memberid"));
				}
				if (obj.has("reportdeviceid")) {
					te.setReportDeviceId(obj.getString("reportdeviceid"));
				}
				if (obj.has("reportdevicetype")) {
					te.setReportDeviceType(obj.getString("reportdevicetype"));
				}
				// The report user id is always set to the empty string, whatever the reply
				// contains.
				te.setReportUserId("");
				if (obj.has("ticketgroupid")) {
					te.setTicketGroupId(obj.getString("ticketgroupid"));
				}
				if (obj.has("transitid")) {
					te.setTransitId(obj.getString("transitid"));
				}
				// Every event built here is marked as synced.
				te.setSynced(true);
				ticketEvents.add(te);
			}
			// The list is published only after every element has parsed; an exception on any
			// element leaves the RuntimeData events unchanged and returns false.
			RuntimeData.getInstance().setTicketEvents(ticketEvents);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

}
