// Stand-in for the Baidu map SDK (not served by any registry): the map model behind a MapView. It
// keeps the overlays in a list (getOverlays, the stand-in's own read-out for tests), the map
// status, the listeners and the info window; MapView draws them and reports taps.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapStatus mStatus = new MapStatus(null, 12);
	private float mMaxZoom = 21, mMinZoom = 3;
	OnMapClickListener mMapClickListener;
	OnMarkerClickListener mMarkerClickListener;
	InfoWindow mInfoWindow;

	BaiduMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		mMaxZoom = max;
		mMinZoom = min;
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		LatLng target = mStatus.target;
		float zoom = mStatus.zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = mView.fitZoom(update.bounds, zoom);
		} else if (update.status != null) {
			if (update.status.target != null) {
				target = update.status.target;
			}
			if (!Float.isNaN(update.status.zoom)) {
				zoom = update.status.zoom;
			}
		}
		mStatus = new MapStatus(target, Math.max(mMinZoom, Math.min(mMaxZoom, zoom)));
		mView.requestLayout();
		mView.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlay.mMap = this;
		mOverlays.add(overlay);
		mView.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
		mView.invalidate();
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(mOverlays);
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		View view = window.mView;
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mInfoWindow = window;
		mView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}
}
