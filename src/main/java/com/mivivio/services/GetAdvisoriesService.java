/*
 * Requests service advisories for a carrier and a depart/arrive station pair with a GET, and
 * stores them in the RuntimeData singleton when the XML reply parses without error. The path
 * segment is built from the session id, IP address and the route fields, with no device id or
 * time.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.AdvisoriesParser;

public class GetAdvisoriesService extends BaseService {

	private String carrier;
	private String departStation;
	private String arriveStation;

	public GetAdvisoriesService(Context context, Handler responseHandler, String carrier, String departStation, String arriveStation) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		// Segment order is session id, Android, IP, upper-cased carrier, depart station, arrive
		// station; a null carrier throws here.
		String delimitedString = Utilities.getSessionId(context) + "+Android" + "+" + Utilities.getIpAddress(context) + "+" + carrier.toUpperCase(AppConstants.getLocale()) + "+" + departStation + "+" + arriveStation;
		// Escaping turns, for example, a station "A/B St" into "A%7CB%20St" so it stays inside one
		// path segment.
		return "/MiviVioWS/REST/" + String.format("GetAdvisories/%s", delimitedString.replace(" ", "%20").replace("/", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {

		boolean result = false;

		AdvisoriesParser advisoriesParser = new AdvisoriesParser();

		Utilities.parseXml(serverResult, advisoriesParser);

		// A parse error leaves the stored advisories untouched and yields false.
		if (!advisoriesParser.isErrored()) {

			RuntimeData.getInstance().setAdvisories(advisoriesParser.getAdvisories());

			result = true;
		}

		return result;
	}
}
