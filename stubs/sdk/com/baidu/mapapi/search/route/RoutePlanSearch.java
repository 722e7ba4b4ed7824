// Stand-in for the Baidu map search SDK (not served by any registry), a route service: each search
// answers the registered listener on the main thread with one route line, the straight line from
// the start node to the end node.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

public class RoutePlanSearch {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult(
				new DrivingRouteLine(option.mFrom.mLocation, option.mTo.mLocation));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetDrivingRouteResult(result);
			}
		});
	}

	public boolean transitSearch(TransitRoutePlanOption option) {
		final TransitRouteResult result = new TransitRouteResult(
				new TransitRouteLine(option.mFrom.mLocation, option.mTo.mLocation));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetTransitRouteResult(result);
			}
		});
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		final WalkingRouteResult result = new WalkingRouteResult(
				new WalkingRouteLine(option.mFrom.mLocation, option.mTo.mLocation));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetWalkingRouteResult(result);
			}
		});
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
