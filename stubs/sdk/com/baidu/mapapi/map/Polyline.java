// Stand-in for the Baidu map SDK (not served by any registry): a line on the map (the overlay
// helpers draw routes with it).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public final class Polyline extends Overlay {

	private final List<LatLng> mPoints;
	private final int mColor;
	private final int mWidth;

	Polyline(List<LatLng> points, int color, int width) {
		mPoints = new ArrayList<LatLng>(points);
		mColor = color;
		mWidth = width;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public int getWidth() {
		return mWidth;
	}
}
