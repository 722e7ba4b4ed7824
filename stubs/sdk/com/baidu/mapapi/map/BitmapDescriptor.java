// Stand-in for the Baidu map SDK (not served by any registry): a marker icon (the plain map draws
// none).
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
