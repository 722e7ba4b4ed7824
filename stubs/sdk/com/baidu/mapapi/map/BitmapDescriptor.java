// Stand-in for the Baidu map SDK (not served by any registry): a marker icon, decoded from its
// resource when the map first draws it.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int mResId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	Bitmap bitmap(Resources res) {
		if (mBitmap == null) {
			try {
				mBitmap = BitmapFactory.decodeResource(res, mResId);
			} catch (RuntimeException e) {
				mBitmap = null;
			}
		}
		return mBitmap;
	}
}
