// Stand-in for the Baidu map SDK (not served by any registry): the map's control settings (the
// stand-in map draws no compass).
package com.baidu.mapapi.map;

public class UiSettings {

	private boolean mCompassEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}
}
