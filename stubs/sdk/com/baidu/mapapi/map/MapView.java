// Stand-in for the Baidu map SDK (not served by any registry): a plain view with no map tiles. It
// draws its BaiduMap's markers and lines on a flat projection around the map status target (256
// pixels per 360 degrees at zoom 0, doubling per level, times the screen density), hands a tap on
// a marker to the marker click listener and any other tap to the map click listener, and shows the
// info window's view above its position.
package com.baidu.mapapi.map;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapView extends FrameLayout {

	private final BaiduMap mMap = new BaiduMap(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setBackgroundColor(0xfff2efe9);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void showZoomControls(boolean show) {
	}

	public void showScaleControl(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.hideInfoWindow();
	}

	private double pixelsPerDegree(float zoom) {
		return 256 * Math.pow(2, zoom) / 360 * getResources().getDisplayMetrics().density;
	}

	private float[] toScreen(LatLng p) {
		MapStatus s = mMap.getMapStatus();
		double ppd = pixelsPerDegree(s.zoom);
		return new float[] { (float) (getWidth() / 2.0 + (p.longitude - s.target.longitude) * ppd),
				(float) (getHeight() / 2.0 - (p.latitude - s.target.latitude) * ppd) };
	}

	/** The zoom at which the box fills at most 80% of the view; the current one before layout. */
	float fitZoom(LatLngBounds b, float current) {
		double dLat = b.northeast.latitude - b.southwest.latitude;
		double dLon = b.northeast.longitude - b.southwest.longitude;
		if (getWidth() == 0 || getHeight() == 0 || (dLat <= 0 && dLon <= 0)) {
			return current;
		}
		double ppd = Math.min(dLon > 0 ? getWidth() * 0.8 / dLon : Double.MAX_VALUE,
				dLat > 0 ? getHeight() * 0.8 / dLat : Double.MAX_VALUE);
		return (float) (Math.log(ppd / pixelsPerDegree(0)) / Math.log(2));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		InfoWindow w = mMap.mInfoWindow;
		if (w != null && mMap.getMapStatus().target != null) {
			View v = w.mView;
			float[] pt = toScreen(w.mPosition);
			int left = (int) pt[0] - v.getMeasuredWidth() / 2;
			int bottom = (int) pt[1] + w.mYOffset;
			v.layout(left, bottom - v.getMeasuredHeight(), left + v.getMeasuredWidth(), bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap.getMapStatus().target == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		for (Overlay o : mMap.getOverlays()) {
			if (o instanceof Polyline) {
				Polyline line = (Polyline) o;
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(line.getColor());
				mPaint.setStrokeWidth(line.getWidth());
				float[] last = null;
				for (LatLng p : line.getPoints()) {
					float[] pt = toScreen(p);
					if (last != null) {
						canvas.drawLine(last[0], last[1], pt[0], pt[1], mPaint);
					}
					last = pt;
				}
			} else if (o instanceof Marker) {
				Marker m = (Marker) o;
				float[] pt = toScreen(m.getPosition());
				Bitmap icon = m.getIcon() == null ? null : m.getIcon().bitmap(getResources());
				if (icon != null) {
					canvas.drawBitmap(icon, pt[0] - icon.getWidth() / 2f, pt[1] - icon.getHeight(), null);
				} else {
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(Color.RED);
					canvas.drawCircle(pt[0], pt[1], 6 * density, mPaint);
				}
			}
		}
	}

	private Marker markerAt(float x, float y) {
		float r = 16 * getResources().getDisplayMetrics().density;
		List<Overlay> overlays = mMap.getOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (!(overlays.get(i) instanceof Marker)) {
				continue;
			}
			Marker m = (Marker) overlays.get(i);
			float[] pt = toScreen(m.getPosition());
			Bitmap icon = m.getIcon() == null ? null : m.getIcon().bitmap(getResources());
			float half = icon == null ? r : Math.max(r, icon.getWidth() / 2f);
			float top = icon == null ? pt[1] - r : pt[1] - Math.max(r, icon.getHeight());
			float bottom = icon == null ? pt[1] + r : pt[1];
			if (x >= pt[0] - half && x <= pt[0] + half && y >= top && y <= bottom) {
				return m;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MapStatus s = mMap.getMapStatus();
		if (event.getAction() == MotionEvent.ACTION_UP && s.target != null) {
			Marker marker = markerAt(event.getX(), event.getY());
			if (marker != null) {
				if (mMap.mMarkerClickListener != null) {
					mMap.mMarkerClickListener.onMarkerClick(marker);
				}
			} else if (mMap.mMapClickListener != null) {
				double ppd = pixelsPerDegree(s.zoom);
				mMap.mMapClickListener.onMapClick(new LatLng(
						s.target.latitude - (event.getY() - getHeight() / 2.0) / ppd,
						s.target.longitude + (event.getX() - getWidth() / 2.0) / ppd));
			}
		}
		return true;
	}
}
