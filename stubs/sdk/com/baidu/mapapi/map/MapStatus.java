// Stand-in for the Baidu map SDK (not served by any registry): the map's centre and zoom level (the
// plain map has none to set).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	private MapStatus() {
	}

	public static final class Builder {

		public Builder target(LatLng target) {
			return this;
		}

		public Builder zoom(float zoom) {
			return this;
		}

		public MapStatus build() {
			return new MapStatus();
		}
	}
}
