// Stand-in for the Baidu map SDK (not served by any registry): the map behind a MapView. It keeps
// the overlays and the listeners, and shows the info window's view in the MapView; the plain view
// has no status to change and reports no taps.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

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
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private InfoWindow mInfoWindow;

	BaiduMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		mOverlays.add(overlay);
		return overlay;
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		mInfoWindow = window;
		mView.addView(window.mView);
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}
}
