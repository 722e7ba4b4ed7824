// Stand-in for the Baidu location SDK (not served by any registry), a device: start() reports to
// every registered listener, on the main thread, the last known location of Android's
// LocationManager (GPS, else network provider), with city and address from Android's Geocoder
// where it answers, else empty. Without a known location nothing is reported. With a scan span of
// 1000 ms or more it reports again at that interval until stop().
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final Runnable mLocate = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			if (mOption.getScanSpan() >= 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
			BDLocation location = lastKnownLocation();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option != null ? option : new LocationClientOption();
	}

	public void start() {
		mStarted = true;
		mHandler.removeCallbacks(mLocate);
		mHandler.post(mLocate);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mLocate);
	}

	private BDLocation lastKnownLocation() {
		Location fix = null;
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null) {
				fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (RuntimeException e) {
			// no location service, no permission or no such provider
		}
		if (fix == null) {
			return null;
		}
		String city = "";
		StringBuilder addr = new StringBuilder();
		try {
			List<Address> found = new Geocoder(mContext, Locale.getDefault()).getFromLocation(
					fix.getLatitude(), fix.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				if (a.getLocality() != null) {
					city = a.getLocality();
				}
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					if (a.getAddressLine(i) != null) {
						addr.append(a.getAddressLine(i));
					}
				}
			}
		} catch (Exception e) {
			// the geocoder did not answer: city and address stay empty
		}
		return new BDLocation(fix.getLatitude(), fix.getLongitude(), city, addr.toString());
	}
}
