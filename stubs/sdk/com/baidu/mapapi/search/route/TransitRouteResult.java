// Stand-in for the Baidu map search SDK (not served by any registry): the answer to a
// transit route search, one line.
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

public final class TransitRouteResult extends SearchResult {

	private final List<TransitRouteLine> mLines = new ArrayList<TransitRouteLine>();

	TransitRouteResult(TransitRouteLine line) {
		mLines.add(line);
	}

	public List<TransitRouteLine> getRouteLines() {
		return mLines;
	}
}
