// Stand-in for the Baidu navigation SDK (not served by any registry): a navigation start or end.
package com.baidu.navisdk;

public class BNaviPoint {

	public enum CoordinateType {
		BD09_MC
	}

	private final double mLongitude;
	private final double mLatitude;
	private final String mName;
	private final CoordinateType mCoordinateType;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		mLongitude = longitude;
		mLatitude = latitude;
		mName = name;
		mCoordinateType = coordinateType;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getName() {
		return mName;
	}
}
