// Stand-in for the Baidu navigation SDK (not served by any registry): a navigation start or end.
package com.baidu.navisdk;

public class BNaviPoint {

	public enum CoordinateType {
		BD09_MC
	}

	final double mLongitude;
	final double mLatitude;
	final String mName;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		mLongitude = longitude;
		mLatitude = latitude;
		mName = name;
	}
}
