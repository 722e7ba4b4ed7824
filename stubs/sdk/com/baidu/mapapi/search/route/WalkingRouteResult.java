// Stand-in for the Baidu map search SDK (not served by any registry): the answer to a
// walking route search, one line.
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

public final class WalkingRouteResult extends SearchResult {

	private final List<WalkingRouteLine> mLines = new ArrayList<WalkingRouteLine>();

	WalkingRouteResult(WalkingRouteLine line) {
		mLines.add(line);
	}

	public List<WalkingRouteLine> getRouteLines() {
		return mLines;
	}
}
