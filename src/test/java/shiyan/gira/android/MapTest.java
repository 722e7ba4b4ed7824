package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.BNavigatorActivity;
import shiyan.gira.android.ui.MapActivity;

/**
 * M1 the map of a place: end marker, locate me, car/bus/walk routes, navigation. No screen of the app
 * starts MapActivity, so the test starts it with the extras its code reads (lat, lon, hname, address).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	static final double END_LAT = 32.4003, END_LON = 111.0042;
	static final double HERE_LAT = 32.6292, HERE_LON = 110.7980;

	/** The geocoder answers one address for any point (Robolectric's answers none). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setLocality("十堰市");
			a.setAddressLine(0, "十堰市张湾区车城路1号");
			return Collections.singletonList(a);
		}
	}

	static MapActivity map() {
		Context app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(app, MapActivity.class).putExtra("lat", END_LAT).putExtra("lon", END_LON)
				.putExtra("hname", "武当山").putExtra("address", "丹江口市武当山特区");
		MapActivity map = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		AppRun.idle(100);
		return map;
	}

	static void here() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(HERE_LAT);
		loc.setLongitude(HERE_LON);
		loc.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	static MapView mapView(MapActivity a) {
		return (MapView) a.findViewById(R.id.bmapView);
	}

	static <T extends Overlay> List<T> overlays(MapActivity a, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Overlay o : mapView(a).getMap().getOverlays()) {
			if (type.isInstance(o)) {
				l.add(type.cast(o));
			}
		}
		return l;
	}

	static void assertAt(double lat, double lon, LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lon, p.longitude, 1e-9);
	}

	static void tap(MapActivity a, String text) {
		View v = AppRun.find(a.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
		AppRun.idle(100);
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		AppRun.idle(100);
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Drawn by the last route: a line from here to the place. */
	static void assertRoute(MapActivity a, int lines) {
		List<Polyline> drawn = overlays(a, Polyline.class);
		assertEquals(lines, drawn.size());
		List<LatLng> points = drawn.get(lines - 1).getPoints();
		assertAt(HERE_LAT, HERE_LON, points.get(0));
		assertAt(END_LAT, END_LON, points.get(points.size() - 1));
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void placeLocateRoutesAndNavigation() {
		MapActivity a = map();
		BaiduMap map = mapView(a).getMap();
		List<Marker> markers = overlays(a, Marker.class);
		assertEquals(1, markers.size());
		assertAt(END_LAT, END_LON, markers.get(0).getPosition());
		assertEquals("武当山(丹江口市武当山特区)", markers.get(0).getTitle());
		assertAt(END_LAT, END_LON, map.getMapStatus().target);

		// a tap on the place's marker (the map's centre) shows its name; a tap elsewhere hides it
		MapView mv = mapView(a);
		assertTrue(mv.getWidth() > 0);
		touch(mv, mv.getWidth() / 2f, mv.getHeight() / 2f - 4);
		assertNotNull(AppRun.find(mv, "武当山(丹江口市武当山特区)"));
		touch(mv, 4, 4);
		assertNull(AppRun.find(mv, "武当山(丹江口市武当山特区)"));

		// locate me: the start marker at the fix, titled with its address
		here();
		View loc = AppRun.find(a.getWindow().getDecorView(), "定位");
		loc.performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		AppRun.idle(100);
		assertFalse(loading.isShowing());
		markers = overlays(a, Marker.class);
		assertEquals(2, markers.size());
		assertAt(HERE_LAT, HERE_LON, markers.get(1).getPosition());
		assertEquals("十堰市张湾区车城路1号", markers.get(1).getTitle());
		assertAt(HERE_LAT, HERE_LON, map.getMapStatus().target);

		// car, bus and walk routes, each drawn from here to the place
		tap(a, "驾车");
		assertRoute(a, 1);
		tap(a, "公交");
		assertRoute(a, 2);
		tap(a, "步行");
		assertRoute(a, 3);
		tap(a, "路线");
		assertRoute(a, 4);

		// navigation from here to the place
		tap(a, "导航");
		Intent navi = started();
		assertEquals(BNavigatorActivity.class.getName(), navi.getComponent().getClassName());
		assertEquals("十堰市张湾区车城路1号", navi.getStringExtra("start_name"));
		assertEquals(HERE_LAT, navi.getDoubleExtra("start_lat", 0), 1e-9);
		assertEquals(HERE_LON, navi.getDoubleExtra("start_lon", 0), 1e-9);
		assertEquals("武当山", navi.getStringExtra("end_name"));
		assertEquals(END_LAT, navi.getDoubleExtra("end_lat", 0), 1e-9);
		assertEquals(END_LON, navi.getDoubleExtra("end_lon", 0), 1e-9);
		BNavigatorActivity b = Robolectric.buildActivity(BNavigatorActivity.class, navi).setup().get();
		assertTrue(((TextView) b.findViewById(R.id.navigator_route)).getText().toString().contains("终点：武当山"));
	}

	@Test
	public void noRouteOrNavigationBeforeAFixWithAnAddress() {
		MapActivity a = map();
		tap(a, "驾车");
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		tap(a, "导航");
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		assertNull(started());

		// a fix without an address (the geocoder answers nothing) is a failure
		here();
		tap(a, "定位");
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, overlays(a, Marker.class).size());
		ShadowToast.reset();
		tap(a, "步行");
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		assertEquals(0, overlays(a, Polyline.class).size());
		tap(a, "导航");
		assertNull(started());
	}
}
