// Stand-in for the Baidu navigation SDK (not served by any registry), a navigation engine:
// initEngine reports start and success to its listener (no key check, so the LBS auth listener is
// not called); launchNavigator hands the two points to onJumpToNavigator in a Bundle with the keys
// start_name, start_lat, start_lon, end_name, end_lat, end_lon (String, double).
package com.baidu.navisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	private static BaiduNaviManager sInstance;
	private boolean mEngineReady = false;

	private BaiduNaviManager() {
	}

	public static synchronized BaiduNaviManager getInstance() {
		if (sInstance == null) {
			sInstance = new BaiduNaviManager();
		}
		return sInstance;
	}

	public boolean checkEngineStatus(Context context) {
		return mEngineReady;
	}

	public void initEngine(Activity activity, String sdcardDir,
			BNaviEngineManager.NaviEngineInitListener listener, LBSAuthManagerListener authListener) {
		if (listener != null) {
			listener.engineInitStart();
		}
		mEngineReady = true;
		if (listener != null) {
			listener.engineInitSuccess();
		}
	}

	public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int mode,
			boolean isRealNavi, int strategy, OnStartNavigationListener listener) {
		Bundle params = new Bundle();
		params.putString("start_name", start.mName);
		params.putDouble("start_lat", start.mLatitude);
		params.putDouble("start_lon", start.mLongitude);
		params.putString("end_name", end.mName);
		params.putDouble("end_lat", end.mLatitude);
		params.putDouble("end_lon", end.mLongitude);
		if (listener != null) {
			listener.onJumpToNavigator(params);
		}
	}
}
