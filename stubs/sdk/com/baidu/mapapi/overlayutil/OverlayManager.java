// Stand-in for the Baidu map SDK's overlay helpers (sample code shipped beside the SDK, not served by
// any registry): puts a set of overlays on a BaiduMap, takes them off, and zooms the map to them.
package com.baidu.mapapi.overlayutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

	protected BaiduMap mBaiduMap;
	private final List<Overlay> mOverlayList = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		removeFromMap();
		List<OverlayOptions> options = getOverlayOptions();
		if (options != null) {
			for (OverlayOptions option : options) {
				mOverlayList.add(mBaiduMap.addOverlay(option));
			}
		}
	}

	public final void removeFromMap() {
		for (Overlay overlay : mOverlayList) {
			overlay.remove();
		}
		mOverlayList.clear();
	}

	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Overlay overlay : mOverlayList) {
			if (overlay instanceof Marker) {
				builder.include(((Marker) overlay).getPosition());
			} else if (overlay instanceof Polyline) {
				for (LatLng point : ((Polyline) overlay).getPoints()) {
					builder.include(point);
				}
			}
		}
		LatLngBounds bounds = builder.build();
		if (bounds != null) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
		}
	}

	/** A tap on one of this helper's markers is taken; others are left to the map. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return mOverlayList.contains(marker);
	}

	/** A route's overlays: its line, a start marker and an end marker. */
	static List<OverlayOptions> routeOptions(RouteLine line, int color) {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (line == null || line.getStarting() == null || line.getTerminal() == null) {
			return options;
		}
		LatLng start = line.getStarting().getLocation(), end = line.getTerminal().getLocation();
		options.add(new PolylineOptions().points(Arrays.asList(start, end)).color(color).width(10));
		options.add(new MarkerOptions().position(start).title(line.getStarting().getTitle()));
		options.add(new MarkerOptions().position(end).title(line.getTerminal().getTitle()));
		return options;
	}
}
