/*
 * Downloads the bus agency list from a fixed feed with the simple request method, parses it, sorts
 * agencies by region title and stores the sorted list in RuntimeData. getHost returns null while
 * getUri returns a complete absolute address instead of a path.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.BusAgencyParser;
import com.mivivio.xml.data.BusAgency;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GetBusAgenciesService extends BaseService {
	public GetBusAgenciesService(Context context, Handler responseHandler) {
		super(context, MyHttpClient.METHOD_SIMPLE, responseHandler);
	}

	@Override
	public String getHost() {
		return null;
	}

	@Override
	public String getUri() {
		return "http://webservices.nextbus.com/service/publicXMLFeed?command=agencyList";
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {

		boolean result = false;

		BusAgencyParser busAgencyParser = new BusAgencyParser();
		List<BusAgency> busAgencies;

		try {
			// getBytes uses the platform default charset; a null serverResult throws
			// NullPointerException, which neither catch block handles.
			busAgencies = busAgencyParser.parse(new ByteArrayInputStream(serverResult.getBytes()));
			// A null list counts as failure: nothing is stored and false is returned, as after a
			// logged parse or IO exception.
			if (busAgencies != null) {
				// The comparison ignores case, so "alberta" and "Alberta" tie and keep their parse
				// order, since Collections.sort is stable; a null region title throws.
				Collections.sort(busAgencies, new Comparator<BusAgency>() {
					@Override
					public int compare(BusAgency lhs, BusAgency rhs) {
						return lhs.getRegionTitle().compareToIgnoreCase(rhs.getRegionTitle());
					}
				});
				RuntimeData.getInstance().setBusAgencies(busAgencies);
				result = true;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
