// Stand-in for the Baidu map SDK's overlay helpers (sample code shipped beside the SDK, not served by
// any registry): puts a route on a BaiduMap, takes it off again and zooms the map to it; the plain map
// draws no routes, so all three leave it as it is, and a tap on a marker is left to the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

	public OverlayManager(BaiduMap baiduMap) {
	}

	public final void addToMap() {
	}

	public final void removeFromMap() {
	}

	public void zoomToSpan() {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
