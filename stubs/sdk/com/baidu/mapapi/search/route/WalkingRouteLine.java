// Stand-in for the Baidu map search SDK (not served by any registry): a walking route line.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;

public final class WalkingRouteLine extends RouteLine {

	WalkingRouteLine(RouteNode starting, RouteNode terminal) {
		super(starting, terminal);
	}
}
