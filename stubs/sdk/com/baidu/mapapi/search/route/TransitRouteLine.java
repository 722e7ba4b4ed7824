// Stand-in for the Baidu map search SDK (not served by any registry): a transit route line.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public final class TransitRouteLine extends RouteLine {

	TransitRouteLine(LatLng starting, LatLng terminal) {
		super(starting, terminal);
	}
}
