// Stand-in for the location SDK's result: a platform location with the address and city that
// android.location.Geocoder gives for it, or, when there is none, coordinates Double.MIN_VALUE.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

	private double latitude = Double.MIN_VALUE, longitude = Double.MIN_VALUE;
	private float radius, direction;
	private String addrStr, city;

	BDLocation(Location location, Address address) {
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			radius = location.getAccuracy();
			direction = location.getBearing();
		}
		if (address != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
				sb.append(address.getAddressLine(i));
			addrStr = sb.length() > 0 ? sb.toString() : null;
			city = address.getLocality();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getDerect() {
		return direction;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}
}
