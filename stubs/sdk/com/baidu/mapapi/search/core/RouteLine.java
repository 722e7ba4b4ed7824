// Stand-in for the Baidu map search SDK (not served by any registry): a route line, here the
// straight line from its starting point to its terminal point.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {

	private final LatLng mStarting;
	private final LatLng mTerminal;

	protected RouteLine(LatLng starting, LatLng terminal) {
		mStarting = starting;
		mTerminal = terminal;
	}
}
