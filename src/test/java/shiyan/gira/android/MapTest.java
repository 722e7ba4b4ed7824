/*
 * Drives one spot from the 十堰 ticket list through its detail page and web map link into
 * MapActivity, then checks the map screen step by step. The AskedNodes shadow replaces the static
 * PlanNode.withLocation for the whole class, so every route request the activity builds leaves its
 * points in one static list before the real factory runs. The test depends on call order: route
 * and navigation buttons are pressed once before any location is known, again after a located
 * position with an address, and finally after the activity is destroyed.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static shiyan.gira.android.TicketTest.app;
import static shiyan.gira.android.TicketTest.click;
import static shiyan.gira.android.TicketTest.field;
import static shiyan.gira.android.TicketTest.fixAt;
import static shiyan.gira.android.TicketTest.load;
import static shiyan.gira.android.TicketTest.started;
import static shiyan.gira.android.TicketTest.tap;
import static shiyan.gira.android.TicketTest.text;
import static shiyan.gira.android.TicketTest.ticketList;

import android.webkit.WebView;
import android.widget.ListView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.PlanNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import shiyan.gira.android.ui.BNavigatorActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.MapActivity;
import shiyan.gira.android.ui.TicketLocalWebDetailActivity;

/** M1 the map of a spot, from its 景区地图 page: its marker, locate me, car/bus/walk routes, navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TicketTest.CityGeocoder.class, MapTest.AskedNodes.class })
public class MapTest {

	/** Records the points of the routes the app asks the route service for. */
	@Implements(PlanNode.class)
	public static class AskedNodes {
		/**
		 * Static and shared by every test in the run, and only cleared by the test itself, so it
		 * must be emptied right before the presses whose requests are counted.
		 */
		static final List<LatLng> asked = new ArrayList<LatLng>();

		@Implementation
		protected static PlanNode withLocation(LatLng location) {
			asked.add(location);
			// The @Direct reflector reaches the real, unshadowed withLocation; calling
			// PlanNode.withLocation here instead would re-enter this shadow without end.
			return reflector(Real.class).withLocation(location);
		}

		@ForType(PlanNode.class)
		interface Real {
			@Static
			@Direct
			PlanNode withLocation(LatLng location);
		}
	}

	static void assertAt(double lat, double lon, LatLng p) {
		// Doubles are compared within 1e-9, so 32.4 passes for any stored value closer than that.
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lon, p.longitude, 1e-9);
	}

	static void press(MapActivity map, String text) {
		// The 100 ms idle lets work posted by the tap run before the caller reads the latest
		// toast.
		tap(map, text);
		AppRun.idle(100);
	}

	@Test
	public void spotMapLocatesRoutesAndNavigates() throws Exception {
		ListView spots = (ListView) ticketList("十堰").findViewById(R.id.xListView);
		click(spots, 0);
		load(AppRun.next(TicketLocalWebDetailActivity.class)).onRedirect("file:///android_asset/scenery_map.html", 1);
		CommonWebClientActivity page = AppRun.next(CommonWebClientActivity.class);
		((CommonWebClientActivity.ICommonWebClient) shadowOf((WebView) page.findViewById(R.id.common_webview))
				.getJavascriptInterface("caller")).onShowMap();
		// Built with the intent the map link started, and setup() takes it through create, start
		// and resume, so the markers exist before they are read.
		ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, started(MapActivity.class)).setup();
		MapActivity map = screen.get();
		Marker spot = (Marker) field(map, "endMarker");
		assertAt(32.4, 111.004, spot.getPosition());
		assertEquals("武当山(null)", spot.getTitle());

		press(map, "驾车");
		// With no location yet, 驾车, 导航 and 步行 all answer with the same toast and, as the null next
		// activity shows, start nothing.
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		press(map, "导航");
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		fixAt(32.6292, 110.798, null);
		press(map, "定位");
		// A location with a null address counts as a failed locate, so the routes stay refused.
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		press(map, "步行");
		assertEquals("请先定位当前位置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		fixAt(32.6292, 110.798, "十堰市");
		press(map, "定位");
		Marker here = (Marker) field(map, "startMarker");
		assertAt(32.6292, 110.798, here.getPosition());
		assertEquals("十堰市中心", here.getTitle());

		// each route is asked from here to the spot, and its answer taken without a toast
		ShadowToast.reset();
		AskedNodes.asked.clear();
		for (String mode : new String[] { "驾车", "公交", "步行", "路线" }) {
			press(map, mode);
		}
		// Four modes times a start and an end node give 8 points: even indexes are the located
		// position, odd ones the spot, in press order.
		assertEquals(8, AskedNodes.asked.size());
		for (int i = 0; i < 8; i += 2) {
			assertAt(32.6292, 110.798, AskedNodes.asked.get(i));
			assertAt(32.4, 111.004, AskedNodes.asked.get(i + 1));
		}
		// Zero toasts after the reset shows that no mode answered with an error toast.
		assertEquals(0, ShadowToast.shownToastCount());

		press(map, "导航");
		BNavigatorActivity navi = AppRun.next(BNavigatorActivity.class);
		// The route text prints longitude before latitude, e.g. (110.798, 32.6292) for the start
		// at latitude 32.6292.
		assertEquals("起点：十堰市中心 (110.798, 32.6292)\n终点：武当山 (111.004, 32.4)", text(navi, R.id.navigator_route));

		// a locate without an address asks again each minute while the map is open, and no more once it is left
		fixAt(32.6292, 110.798, null);
		press(map, "定位");
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		screen.pause().stop().destroy();
		ShadowToast.reset();
		// One minute of idle covers one retry period; zero toasts after the destroy shows no retry
		// ran once the screen was gone.
		AppRun.idle(60000);
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
