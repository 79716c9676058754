/*
 * Fetches an advertisement for a carrier, a depart/arrive station pair and a scheduled time with a
 * GET request, and stores it in the shared RuntimeData singleton when the XML reply parses without
 * error. The four route fields set in the constructor are read only by getUri, which joins them
 * with session, IP and device identifiers into one plus-delimited path segment.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.AdvertisementParser;

import java.util.Calendar;

public class GetAdvertisementService extends BaseService {

	private String carrier;
	private String departStation;
	private String arriveStation;
	private Calendar scheduleTime;

	public GetAdvertisementService(Context context, Handler responseHandler, String carrier, String departStation, String arriveStation, Calendar scheduleTime) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
		this.scheduleTime = scheduleTime;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		// Segment order is session id, the literal Android, IP, device id, upper-cased carrier,
		// depart station, arrive station and the formatted schedule time; carrier and scheduleTime
		// must be non-null or this line throws.
		String delimitedString = Utilities.getSessionId(context) + "+Android" + "+" + Utilities.getIpAddress(context) 
				+ "+" + Utilities.getDeviceId(context) + "+" + carrier.toUpperCase(AppConstants.getLocale()) + "+" + departStation + "+" + arriveStation + "+" + DATE_FORMAT.format(scheduleTime.getTime());
		// Spaces become %20 and slashes become %7C so that a station name holding a slash does not
		// add a path level; no other characters are escaped here.
		return "/MiviVioWS/REST/" + String.format("GetAdvertisementREST/%s", delimitedString.replace(" ", "%20").replace("/", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {

		boolean result = false;

		AdvertisementParser advertisementParser = new AdvertisementParser();

		Utilities.parseXml(serverResult, advertisementParser);

		// Only an error-free parse replaces the stored advertisement; on error RuntimeData keeps
		// its earlier value and false is returned.
		if (!advertisementParser.isErrored()) {

			RuntimeData.getInstance().setAdvertisement(advertisementParser.getAdvertisement());

			result = true;
		}

		return result;
	}
}
