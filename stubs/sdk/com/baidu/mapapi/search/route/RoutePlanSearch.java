// Stand-in for the Baidu map search SDK (not served by any registry), a route service: each search
// answers the registered listener on the main thread with one route line, the straight line from
// the start node to the end node, or with RESULT_NOT_FOUND when a node has no location.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;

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

	private static RouteNode node(PlanNode node) {
		return node == null || node.getLocation() == null ? null : new RouteNode(null, node.getLocation());
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		RouteNode from = node(option.mFrom), to = node(option.mTo);
		final DrivingRouteResult result = new DrivingRouteResult(
				from == null || to == null ? null : new DrivingRouteLine(from, to));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
	}

	public boolean transitSearch(TransitRoutePlanOption option) {
		RouteNode from = node(option.mFrom), to = node(option.mTo);
		final TransitRouteResult result = new TransitRouteResult(
				from == null || to == null ? null : new TransitRouteLine(from, to));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetTransitRouteResult(result);
				}
			}
		});
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		RouteNode from = node(option.mFrom), to = node(option.mTo);
		final WalkingRouteResult result = new WalkingRouteResult(
				from == null || to == null ? null : new WalkingRouteLine(from, to));
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetWalkingRouteResult(result);
				}
			}
		});
	}

	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}
