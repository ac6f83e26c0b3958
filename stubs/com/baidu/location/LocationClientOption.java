// Stand-in for the location SDK's options. LocationClient reads openGps (whether the GPS provider
// counts) and addrType ("all" asks for the address); priority and coordinate type change nothing.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String addrType;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	public void setPriority(int priority) {
	}

	public void setCoorType(String type) {
	}
}
