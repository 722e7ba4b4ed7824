// Stand-in for the Baidu location SDK (not served by any registry): the client's options. Only the
// scan span is used: at 1000 ms or more the client reports again at that interval until stopped.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	private String mCoorType;
	private int mScanSpan;
	private boolean mIsNeedAddress;
	private int mTimeOut;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setTimeOut(int timeOut) {
		mTimeOut = timeOut;
	}

	int getScanSpan() {
		return mScanSpan;
	}
}
