/*
 * Downloads the station list for the app's transit carrier and replaces the local stations table
 * with it. The carrier code, read from a string resource, sets both the request path and the JSON
 * key that holds the station array. processResponse parses the reply and hands the object to
 * setData, which truncates the table and bulk-inserts every station inside one open/close cycle of
 * the adapter.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStationsService extends BaseService {
	
	private static final String STATIONS_URL = "https://ws.stations.example/StationsWS/REST/GetStationsForCarrier/";
	private static final String TAG = GetStationsService.class.getSimpleName();

	private String carrier;

	public GetStationsService(Context c, Handler h) {
		super(c, MyHttpClient.METHOD_SIMPLE, h);
		// The carrier comes from the transit id resource, and a value of exactly "mnr" gets an
		// extra "r" appended; getUri and setData both use this adjusted value.
		carrier = c.getResources().getString(R.string.transit_id);
		if (carrier.equals("mnr")) {
			carrier = carrier + "r";
		}
	}

	@Override
	public String getHost() {
		return null;
	}

	@Override
	public String getUri() {
		// The full address is the constant plus the carrier code, and getHost returns null for
		// this service.
		return STATIONS_URL + carrier;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean ret = false;
		if (!Utilities.isNullOrEmpty(serverResult)) {
			try {
				JSONObject respObj = new JSONObject(serverResult);
				// Any reply carrying an "error" key counts as a failure, whatever else it
				// contains.
				if (!respObj.has("error")) {
					ret = setData(respObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private boolean setData(JSONObject respObj) {
		boolean ret = false;
		try {
			// The station array is read under the upper-cased carrier code, using the app's
			// locale; if that key is absent, false is returned and the table is left untouched.
			String carrierCaps = carrier.toUpperCase(AppConstants.getLocale());
			if (respObj.has(carrierCaps)) {
				JSONArray stationList = respObj.getJSONArray(carrierCaps);
				StationsDbAdapter sDb = new StationsDbAdapter(context);
				if (sDb != null) {
					try {
						sDb.open();
						// The table is emptied before the bulk insert begins, so a successful run
						// replaces the stored list instead of adding to it.
						sDb.truncateStations();
						sDb.startInsert();
						int numStations = stationList.length();
						for (int i = 0; i < numStations; i++) {
							JSONObject station = stationList.getJSONObject(i);
							String code = station.getString("stationid");
							String name = station.getString("stationname");
							// Latitude and longitude arrive as strings; a value that is not a
							// number throws and goes to the catch below.
							float latitude = Float.parseFloat(station.getString("latitude"));
							float longitude = Float.parseFloat(station.getString("longitude"));
		
							sDb.insertStationBulk(carrierCaps, code, name, latitude, longitude);
						}
					} catch (Exception e) {
						// The finally block still ends the bulk insert and closes the adapter
						// before false is returned, and stations inserted before the failing entry
						// stay in the table.
						MyLog.e(TAG, e.toString() + "");
						return false;
					} finally {
						sDb.endInsert();
						sDb.close();
					}
				}
				ret = true;
			}
		} catch (Exception e) {
			MyLog.e(GetStationsService.class.getSimpleName(), "setData catch: " + e.getMessage());
			ret = false;
		}
		return ret;
	}

}
