// Stand-in for the Baidu map search SDK (not served by any registry): the answer to a
// driving route search, one line.
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

public final class DrivingRouteResult extends SearchResult {

	private final List<DrivingRouteLine> mLines = new ArrayList<DrivingRouteLine>();

	DrivingRouteResult(DrivingRouteLine line) {
		mLines.add(line);
	}

	public List<DrivingRouteLine> getRouteLines() {
		return mLines;
	}
}
