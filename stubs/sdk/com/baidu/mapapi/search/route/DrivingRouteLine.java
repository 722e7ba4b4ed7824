// Stand-in for the Baidu map search SDK (not served by any registry): a driving route line.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public final class DrivingRouteLine extends RouteLine {

	DrivingRouteLine(LatLng starting, LatLng terminal) {
		super(starting, terminal);
	}
}
