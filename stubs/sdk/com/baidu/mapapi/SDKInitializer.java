// Stand-in for the Baidu map SDK (not served by any registry): the map stand-in needs no set-up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
