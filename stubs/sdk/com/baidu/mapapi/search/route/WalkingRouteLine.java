// Stand-in for the Baidu map search SDK (not served by any registry): a walking route line.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public final class WalkingRouteLine extends RouteLine {

	WalkingRouteLine(LatLng starting, LatLng terminal) {
		super(starting, terminal);
	}
}
