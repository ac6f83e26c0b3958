// Stand-in for the map SDK's map status listener.
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {

	void onMapStatusChange(MKMapStatus status);
}
