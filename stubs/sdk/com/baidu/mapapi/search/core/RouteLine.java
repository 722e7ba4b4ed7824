// Stand-in for the Baidu map search SDK (not served by any registry): a route line, here the
// straight line from its starting node to its terminal node.
package com.baidu.mapapi.search.core;

public class RouteLine {

	private final RouteNode mStarting;
	private final RouteNode mTerminal;

	protected RouteLine(RouteNode starting, RouteNode terminal) {
		mStarting = starting;
		mTerminal = terminal;
	}

	public RouteNode getStarting() {
		return mStarting;
	}

	public RouteNode getTerminal() {
		return mTerminal;
	}
}
