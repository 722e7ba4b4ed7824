// Stand-in for the Baidu map SDK (not served by any registry): a marker on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final String mTitle;

	Marker(LatLng position, BitmapDescriptor icon, String title) {
		mPosition = position;
		mIcon = icon;
		mTitle = title;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}
}
