/*
 * Fetches the station hash for this app's carrier from a fixed web service address and compares it
 * with the hash last saved in the "MiviVio" preferences. When the two differ, the new value is
 * saved.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.R;

public class GetStationHashService extends BaseService {
	
	private static final String STATION_HASH_URL = "https://ws.transitdev.example/MiviVioWS/REST/getStationHashForCarrier/";

	public GetStationHashService(Context context, Handler responseHandler) {
		super(context, MyHttpClient.METHOD_SIMPLE, responseHandler);
	}

	@Override
	public String getHost() {
		return null;
	}

	@Override
	public String getUri() {
		String carrier = context.getResources().getString(R.string.transit_id);
		// A transit id of "mnr" gets an extra "r", so the request ends in "mnrr"; other ids are
		// used unchanged.
		if (carrier.equals("mnr"))
			carrier += "r";
		return String.format("%s%s", STATION_HASH_URL, carrier);
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		
		// true only when the stored hash already matches the server's
    	boolean result = false;

    	SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    	// "0" is the default before any hash has been saved, so the first response normally
    	// differs from it and gets stored.
    	String localStationsHash = sp.getString("localStationsHash", "0");

		// A differing hash is saved and false is returned, so a second identical response then
		// returns true.
		if (!localStationsHash.equals(serverResult)) {
    		sp.edit().putString("localStationsHash", serverResult).commit();
    	}
    	else
    		result = true;

		return result;
	}
}
