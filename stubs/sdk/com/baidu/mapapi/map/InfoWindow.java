// Stand-in for the Baidu map SDK (not served by any registry): a view shown on the map above a
// position (the plain map shows the view, at no position).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	final View mView;

	public InfoWindow(View view, LatLng position, int yOffset) {
		mView = view;
	}
}
