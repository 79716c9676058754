/*
 * One trip step: a Google Maps LatLng plus a details string, both set in the constructor.
 */
package com.mivivio.xml.data;

import com.google.android.gms.maps.model.LatLng;

public class TripStep {
	private LatLng latLng;
	private String details;

	public TripStep(LatLng latLng, String details) {
		this.latLng = latLng;
		this.details = details;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getDetails() {
		return details;
	}
	

}
