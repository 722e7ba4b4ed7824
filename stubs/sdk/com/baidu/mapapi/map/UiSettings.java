// Stand-in for the Baidu map SDK (not served by any registry): the map's control settings (the
// plain map shows no compass).
package com.baidu.mapapi.map;

public class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
