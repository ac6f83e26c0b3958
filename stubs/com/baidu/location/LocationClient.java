// Stand-in for the location SDK's LocationClient: once started, each requestLocation posts to the
// main thread, for every listener, the platform's newest last known location (any
// provider; GPS only with setOpenGps(true)) with the address android.location.Geocoder gives for
// it, or a failed BDLocation when there is none.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private static Geocoder geocoder;
	private static Context geocoderContext;
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	// 0: a location will be delivered; 1: the client is not started.
	public int requestLocation() {
		if (!started)
			return 1;
		// Unlike the SDK's client, this stub never answers 2 (no listener) or 6 (requests too
		// close together).
		handler.post(deliver);
		return 0;
	}

	// The one Geocoder every client of the application asks, so that a test can set its answers through Robolectric's shadow.
	public static synchronized Geocoder getGeocoder(Context context) {
		if (geocoderContext != context.getApplicationContext()) {
			geocoderContext = context.getApplicationContext();
			geocoder = new Geocoder(geocoderContext);
		}
		return geocoder;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getAllProviders()) {
				if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider))
					continue;
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			best = null;
		}
		Address address = null;
		if (best != null && "all".equals(option.addrType)) {
			try {
				List<Address> found = getGeocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (found != null && !found.isEmpty())
					address = found.get(0);
			} catch (Exception e) {
				address = null;
			}
		}
		return new BDLocation(best, address);
	}
}
