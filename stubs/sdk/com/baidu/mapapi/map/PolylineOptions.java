// Stand-in for the Baidu map SDK (not served by any registry): describes a line.
package com.baidu.mapapi.map;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public final class PolylineOptions extends OverlayOptions {

	private List<LatLng> mPoints;
	private int mColor = 0xff000000;
	private int mWidth = 5;

	public PolylineOptions points(List<LatLng> points) {
		mPoints = points;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(int width) {
		mWidth = width;
		return this;
	}

	@Override
	Overlay newOverlay() {
		if (mPoints == null || mPoints.size() < 2) {
			throw new IllegalArgumentException("polyline with fewer than 2 points");
		}
		return new Polyline(mPoints, mColor, mWidth);
	}
}
