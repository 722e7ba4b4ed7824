// Stand-in for the Baidu map SDK (not served by any registry): a map point of interest. The
// stand-in map shows none, so onMapPoiClick is never called.
package com.baidu.mapapi.map;

public final class MapPoi {

	private MapPoi() {
	}
}
